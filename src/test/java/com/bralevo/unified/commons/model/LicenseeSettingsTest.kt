package com.bralevo.unified.commons.model

import android.content.Context
import android.content.res.Configuration
import com.bralevo.middle.configmanager.ConfigJsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LicenseeSettingsTest {
    private val parser = ConfigJsonParser()

    /**
     * The parser takes a whole JSON object, so each fixture lists only its fields and gets wrapped
     * in braces. An empty fixture leaves every setting at its declared default.
     */
    private fun settings(json: String) = parser.fromJson("{$json}", LicenseeSettings::class.java)

    private fun context(locale: Locale): Context = RuntimeEnvironment.getApplication()
            .createConfigurationContext(Configuration().apply { setLocale(locale) })

    @Test
    fun helpersReadTheConfigAndKeepTheDeclaredDefaults() {
        // Entries of expanded_balances merge key by key, and a later entry wins. Here "a" ends as
        // A2 and "b" keeps B from the first entry.
        val settings = settings(""""default_currency":"EUR","expanded_balances":[{"a":"A","b":"B"},{"a":"A2"}]""")
        assertEquals("EUR", settings.defaultCurrencyCode)
        // With no balance_default_type given, the declared default stands.
        assertEquals(LicenseeSettings.CASINO_GAMING_BALANCE, settings.defaultBalanceType)
        assertEquals(mapOf("a" to "A2", "b" to "B"), settings.getBalances())
        assertTrue(settings.isCheckUrlEnabled)
        assertEquals("bonus", settings(""""balance_default_type":"bonus"""").defaultBalanceType)
    }

    /**
     * A currency code of only spaces is refused with IllegalStateException.
     */
    @Test(expected = IllegalStateException::class)
    fun aBlankCurrencyCodeFails() {
        settings(""""default_currency":"  """").defaultCurrencyCode
    }

    @Test
    fun theDeviceLanguageIsUsedOnlyWhenSupported() {
        val settings = settings(""""default_language":"en","supported_languages":["en","de","zh-cn"]""")
        assertEquals("de", settings.getLanguageForLocale(context(Locale.GERMANY)))
        // Chinese locales match on region too. Simplified maps to "zh-cn", while traditional has
        // no entry and falls back to the default "en".
        assertEquals("zh-cn", settings.getLanguageForLocale(context(Locale.SIMPLIFIED_CHINESE)))
        assertEquals("en", settings.getLanguageForLocale(context(Locale.TRADITIONAL_CHINESE)))
        assertEquals("en", settings.getLanguageForLocale(context(Locale("xx"))))
        // With no supported list, the device language comes back unchanged.
        assertEquals("xx", settings("").getLanguageForLocale(context(Locale("xx"))))
    }

    @Test
    fun theLanguageWithCountryCodeMatchesTheWholeLocale() {
        val settings = settings(""""supported_languages":["EN_gb","de"]""")
        // The match takes the whole locale, ignores case, and returns the entry exactly as it was
        // written.
        assertEquals("EN_gb", settings.getLanguageWithCountryCode(Locale("en", "GB")))
        assertNull(settings.getLanguageWithCountryCode(Locale("en", "US")))
    }

    @Test
    fun onlyAustraliaHidesTheWatermark() {
        val settings = settings("")
        // Only "au" hides the watermark. A null country shows it.
        assertFalse(settings.isWatermarkOnLoadingScreenEnabled("au"))
        assertTrue(settings.isWatermarkOnLoadingScreenEnabled(null))
    }
}

package com.bralevo.middle.fingerprint

import android.content.Context
import android.hardware.fingerprint.FingerprintManager as AndroidFingerprintManager
import com.bralevo.middle.configmanager.ConfigJsonParser
import com.bralevo.middle.cookie.Cookies
import com.bralevo.middle.data.Repository
import com.bralevo.middle.data.SharedPreferencesDataSource
import com.bralevo.middle.model.config.Configs
import com.bralevo.middle.model.config.FeatureConfig
import com.bralevo.middle.settings.SharedPreferencesSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class FingerprintLoginImplTest {
    private val context = RuntimeEnvironment.getApplication()
    private val parser = ConfigJsonParser()
    private val settings = SharedPreferencesSettings(context)
    private val cookies = Cookies(context)

    private fun newLogin(feature: String): FingerprintLogin {
        // Hardware is present with one enrolled fingerprint, so only the feature config decides
        // the outcome. FingerprintManager is deprecated on the platform.
        @Suppress("DEPRECATION")
        Shadow.extract<ShadowFingerprintManager>(context.getSystemService(Context.FINGERPRINT_SERVICE) as AndroidFingerprintManager).apply {
            setIsHardwareDetected(true)
            setDefaultFingerprints(1)
        }
        val repository = Repository(SharedPreferencesDataSource(context, parser))
        // Each login gets its own feature config parsed from the given JSON.
        repository.configs = Configs().apply { this.feature = parser.fromJson(feature, FeatureConfig::class.java) }
        return FingerprintLoginImpl(settings, repository, cookies, FingerprintManager(context, settings))
    }

    @Test
    fun offerEnableStoreReadDisableAndReset() {
        val login = newLogin("""{"touchIdEnabled":true}""")
        assertTrue(login.shouldOfferFingerprint())
        // Enabling stops the offer and asks for credentials, but fingerprint login waits until
        // they are stored.
        login.setFingerprintEnabled(true)
        assertFalse(login.shouldOfferFingerprint())
        assertTrue(login.shouldSaveCredentials())
        assertFalse(login.shouldLoginWithFingerprint())

        // A login cookie is stored first, so the test can check that disabling removes it.
        cookies.save("http://127.0.0.1/pas/login", listOf("${Cookies.LOGIN_COOKIE}=abc; Max-Age=600"))
        login.saveCredentials("alice", "secret1")
        assertEquals("alice", login.loginName())
        // The password is never kept as given.
        assertNotEquals("secret1", login.encryptedPassword())
        assertTrue(login.shouldLoginWithFingerprint())
        assertTrue(login.shouldLoginWithNativeFingerprint())

        // A disable expiry 60 s ahead blocks fingerprint login while the credentials stay.
        settings.fingerprintDisabledExpirationTimeInMillis = System.currentTimeMillis() + 60_000
        assertFalse(login.shouldLoginWithFingerprint())

        // Disabling clears the stored name and the login cookie.
        login.setFingerprintEnabled(false)
        assertEquals("", login.loginName())
        assertFalse(login.shouldLoginWithFingerprint())
        assertFalse(cookies.get("http://127.0.0.1/pas/login").orEmpty().contains("abc"))

        login.resetFingerprintSetUp()
        assertTrue(login.shouldOfferFingerprint())
    }

    @Test
    fun notNowAnswersDisableAtTheConfiguredCount() {
        // The second "not now" answer reaches touchIdNotShowAttemptsCount of 2 and disables
        // fingerprint login.
        val login = newLogin("""{"touchIdEnabled":true,"touchIdNotShowAttemptsCount":2}""")
        login.setFingerprintEnabled(true)
        login.onFingerprintNotNowAnswered()
        assertTrue(login.isFingerprintEnable())
        login.onFingerprintNotNowAnswered()
        assertFalse(login.isFingerprintEnable())
    }
}

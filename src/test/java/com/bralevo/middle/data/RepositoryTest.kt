package com.bralevo.middle.data

import com.bralevo.middle.MiddleLayer
import com.bralevo.middle.configmanager.ConfigJsonParser
import com.bralevo.middle.lobby.model.AboutInfo
import com.bralevo.middle.model.config.Configs
import com.bralevo.middle.model.config.GameVersionsConfig
import com.bralevo.middle.model.config.LicenseeEnvironmentConfig
import com.bralevo.middle.model.config.LicenseeSdkConfig
import com.bralevo.middle.model.config.lobby.GamesSection
import com.bralevo.middle.model.config.promotions.PromotionViewType
import com.bralevo.unified.commons.model.RegulationType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val parser = ConfigJsonParser()
    private val context = RuntimeEnvironment.getApplication()

    private fun newRepository() = Repository(SharedPreferencesDataSource(context, parser))

    private fun bundledConfigs(): Configs {
        // The paths are relative to the working directory and read the shipped assets directly.
        val configs = File("src/main/assets/brand_config.json").bufferedReader().use { parser.fromJson<Configs>(it, Configs::class.java) }
        configs.licenseeEnvironmentConfig = parser.fromJson(File("src/main/assets/environment_config.json").readText(),
                LicenseeEnvironmentConfig::class.java)
        return configs
    }

    @Test
    fun theBundledConfigReadsBackThroughTheRepository() {
        val middleLayer = MiddleLayer(context)
        // Validation is needed until configs are set and is no longer needed afterwards.
        assertTrue(middleLayer.needValidation())
        val repository = middleLayer.repository
        repository.configs = bundledConfigs()
        assertFalse(middleLayer.needValidation())

        assertEquals(listOf("top", "new", "live"), repository.content.sections!!.order)
        assertEquals(listOf("roulette", "blackjack"), (repository.content.sections!!.sections!!["new"] as GamesSection).games)
        assertEquals(listOf("main"), repository.styles.order)
        assertEquals("deposit", repository.menuConfig.menuStyle!!.menuContent!!["deposit"]!!.id)
        assertEquals("EUR", repository.licenseeSettings.defaultCurrencyCode)
        assertEquals(RegulationType.DEFAULT, repository.regulationConfig.type)
        assertEquals(PromotionViewType.MoreInfoType, repository.promotionsPageContentConfig.viewType)
        assertEquals("1", repository.licenseeEnvironmentConfig.getTokenInfo("Casino")!!.systemId)
        // The shipped environment config points the gateway at a local ws address.
        assertTrue(repository.licenseeEnvironmentConfig.gatewayUrl.startsWith("ws://127.0.0.1:"))
    }

    @Test
    fun aNullRawConfigIsRecorded() {
        val repository = newRepository()
        // A null value is stored as a present key, not treated as a removal.
        repository.rawConfigJsonMapping[Configs::class.java] = null
        assertTrue(repository.rawConfigJsonMapping.containsKey(Configs::class.java))
    }

    @Test
    fun theSdkConfigIsKeptForTheNextRun() {
        val first = newRepository()
        first.configs = Configs()
        first.setSdkConfig(parser.fromJson("""{"sdks":[{"name":"Facebook","id":"42"}]}""", LicenseeSdkConfig::class.java))

        // A fresh repository over the same preferences sees the SDK config, so it persists across
        // instances.
        val next = newRepository()
        next.configs = Configs()
        assertEquals("42", next.requireLicenseeSdkConfig().values()[0].id)
    }

    @Test
    fun newGameVersionsRebuildTheAboutInfo() {
        val repository = newRepository()
        repository.configs = Configs()
        repository.aboutInfo = AboutInfo("1.2", "12", "", "today", emptyMap())
        repository.gameVersionsConfig = GameVersionsConfig("3.4")
        assertEquals("3.4", repository.aboutInfo!!.coreVersion)
        assertEquals("1.2", repository.aboutInfo!!.versionName)
        // An empty versions config gives "" as the core version, not null, while the rest of
        // AboutInfo is kept.
        repository.gameVersionsConfig = GameVersionsConfig()
        assertEquals("", repository.aboutInfo!!.coreVersion)
    }

    @Test
    fun theWatermarkIsHiddenOnlyInListedCountries() {
        val repository = newRepository()
        repository.configs = bundledConfigs()
        // With no country set the watermark shows. "au" hides it and "DE" does not, as the bundled
        // config lists them.
        assertTrue(repository.isWatermarkOnLoadingScreenEnabled())
        repository.currentCountryCode = "au"
        assertFalse(repository.isWatermarkOnLoadingScreenEnabled())
        repository.currentCountryCode = "DE"
        assertTrue(repository.isWatermarkOnLoadingScreenEnabled())
    }
}

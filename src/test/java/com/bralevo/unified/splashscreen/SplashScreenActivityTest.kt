package com.bralevo.unified.splashscreen

import android.content.Intent
import android.net.Uri
import com.bralevo.middle.deeplink.DeepLinkHelper
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.splashscreen.configschooser.ConfigsChooserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest {

    /**
     * In a companion so other tests can start the splash the same way.
     */
    companion object {
        /** The splash's intent once the QA build's chooser has picked the bundled configs. */
        fun bundledConfigs(intent: Intent = Intent()): Intent = intent
                .putExtra(ConfigsChooserActivity.LOAD_PHP, SplashScreenActivity.BRAND_CONFIG)
                .putExtra(ConfigsChooserActivity.ENV_PATH, SplashScreenActivity.ENVIRONMENT_CONFIG)
                .putExtra(ConfigsChooserActivity.CONFIGS_CHOSEN, true)
    }

    @Test
    fun theSplashLoadsTheChosenConfigsAndStartsTheLobbyWithTheDeepLink() {
        val middleLayer = (RuntimeEnvironment.getApplication() as LobbyApplication).middleLayer
        // Before the splash runs, no configs are loaded yet.
        assertTrue(middleLayer.needValidation())
        val link = Uri.parse("bralevo://game/roulette")
        val intent = bundledConfigs(Intent(DeepLinkHelper.ACTION_DEEP_LINK_OPEN, link))
                .putExtra(DeepLinkHelper.EXTRA_EXTERNAL_DEEP_LINK_SOURCE, false)

        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, intent).setup().get()

        assertFalse(middleLayer.needValidation())
        assertEquals("EUR", middleLayer.repository.licenseeSettings.defaultCurrencyCode)
        // The bundled environment points the gateway at a local port.
        assertTrue(middleLayer.repository.licenseeEnvironmentConfig.gatewayUrl.startsWith("ws://127.0.0.1:"))
        val started = shadowOf(splash).nextStartedActivity
        assertEquals("com.bralevo.unified.MainActivity", started.component!!.className)
        assertEquals(DeepLinkHelper.ACTION_DEEP_LINK_OPEN, started.action)
        assertEquals(link, started.data)
        assertFalse(DeepLinkHelper.isExternalDeepLinkSource(started))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aLaunchOfTheQaBuildOpensTheChooserWithTheLaunchIntent() {
        // Without the chooser extras the QA build opens the chooser first, passing the launch
        // intent on so the splash can be started again with it.
        val launch = Intent(Intent.ACTION_MAIN)
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, launch).setup().get()
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(ConfigsChooserActivity::class.java.name, started.component!!.className)
        assertEquals(Intent.ACTION_MAIN, started.getParcelableExtra<Intent>(ConfigsChooserActivity.EXTRA_INITIAL_SPLASH_INTENT)!!.action)
        // Nothing is loaded while the chooser is open.
        assertTrue((RuntimeEnvironment.getApplication() as LobbyApplication).middleLayer.needValidation())
    }

    @Test
    fun anEnvironmentConfigSavedInTheFilesDirTakesTheBundledOnesPlace() {
        val app = RuntimeEnvironment.getApplication()
        // A file in filesDir with the bundled environment config's name is loaded in its place.
        java.io.File(app.filesDir, SplashScreenActivity.ENVIRONMENT_CONFIG).writeText("""{"gatewayUrl":"ws://127.0.0.1:1234/gateway"}""")
        Robolectric.buildActivity(SplashScreenActivity::class.java, bundledConfigs()).setup()
        val environment = (app as LobbyApplication).middleLayer.repository.licenseeEnvironmentConfig
        assertEquals("ws://127.0.0.1:1234/gateway", environment.gatewayUrl)
    }
}

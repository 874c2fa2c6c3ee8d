package com.bralevo.unified.splashscreen.configschooser

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Button
import com.bralevo.middle.deeplink.DeepLinkHelper
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.R
import com.bralevo.unified.splashscreen.SplashScreenActivity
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
class ConfigsChooserActivityTest {

    @Test
    fun theChosenConfigsAreRememberedAndTheSplashLoadsThemKeepingTheLink() {
        val link = Uri.parse("bralevo://game/roulette")
        val splashIntent = Intent(DeepLinkHelper.ACTION_DEEP_LINK_OPEN, link)
        val chooser = Robolectric.buildActivity(ConfigsChooserActivity::class.java,
                Intent().putExtra(ConfigsChooserActivity.EXTRA_INITIAL_SPLASH_INTENT, splashIntent)).setup().get()
        // Spinner items are maps; the first pick is "prod: brand_config".
        assertEquals("prod: brand_config", (chooser.brandsSpinner.selectedItem as Map<*, *>)[ConfigsChooserActivity.NAME])

        chooser.findViewById<Button>(R.id.configs_chosen).performClick()

        val relaunch = shadowOf(chooser).nextStartedActivity
        assertEquals(SplashScreenActivity::class.java.name, relaunch.component!!.className)
        // The chosen brand goes to the splash in the LOAD_PHP extra.
        assertEquals("brand_config.json", relaunch.getStringExtra(ConfigsChooserActivity.LOAD_PHP))
        // The environment is kept in the activity's preferences for the next launch.
        assertEquals("environment_config.json", chooser.getPreferences(Context.MODE_PRIVATE)
                .getString(ConfigsChooserActivity.LAST_SELECTED_ENV, null))
        assertTrue(chooser.isFinishing)

        // The relaunch loads the configs, and the first intent's link still reaches the lobby.
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, relaunch).setup().get()
        assertFalse((RuntimeEnvironment.getApplication() as LobbyApplication).middleLayer.needValidation())
        assertEquals(link, shadowOf(splash).nextStartedActivity.data)
    }
}

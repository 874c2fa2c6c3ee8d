package com.bralevo.unified.multiple

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.bralevo.game.TestUserGameService
import com.bralevo.game.testLobby
import com.bralevo.middle.userservice.BrokenGame
import com.bralevo.middle.userservice.BrokenGames
import com.bralevo.middle.userservice.BrokenGamesInfo
import com.bralevo.middle.model.config.Configs
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.R
import com.bralevo.unified.commons.dialogs.CommonDialogs
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.model.LicenseeSettings
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.splashscreen.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MultipleGamesTest {
    private val fruits = LobbyGameInfo("fruits", "Fruits", 3)
    private val cards = LobbyGameInfo("cards", "Cards", 3)
    private lateinit var controller: ActivityController<MultipleGamesActivity>

    /**
     * Launches "fruits" in the first slot; brokenGames is what the user game service reports.
     */
    private fun start(realMode: Boolean, brokenGames: BrokenGamesInfo = BrokenGamesInfo()): MultipleGamesActivity {
        MultipleGamesPlatform.init(testLobby(mapOf(
            "getUserGameService" to { _ -> TestUserGameService(brokenGames) },
            "getMultipleGames" to { _ -> listOf(fruits, cards) },
            "getCommonDialogs" to { _ -> CommonDialogs { _, _ -> } },
            "getLicenseeSettings" to { _ -> LicenseeSettings() },
            "getUrl" to { _ -> rx.Observable.never<String>().toSingle() })))
        val params = LaunchGameParams("fruits", realMode).apply { gameInfo = fruits }
        val intent = MultipleGamesActivity.createIntent(RuntimeEnvironment.getApplication(), params)
        (RuntimeEnvironment.getApplication() as LobbyApplication).middleLayer.repository.configs = Configs()
        return Robolectric.buildActivity(MultipleGamesActivity::class.java, intent).setup().also { controller = it }.get()
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun MultipleGamesActivity.slot(tag: String) = supportFragmentManager.findFragmentByTag(tag)

    /**
     * A slot counts as big when its layout width is MATCH_PARENT.
     */
    private fun MultipleGamesActivity.isBig(id: Int) =
        findViewById<View>(id).layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT

    @Test
    fun aGameFromTheAutoplayWheelOpensSmallSwitchesWithTheBigOneAndClosingBothLeadsToTheLobby() {
        val activity = start(realMode = false)
        assertNotNull(activity.slot("firstGameFragment"))

        activity.presenter.onAutoPlayStarted()
        val wheel = activity.findViewById<LinearLayout>(R.id.games_wheel)
        assertEquals(View.VISIBLE, wheel.visibility)
        // The wheel offers only the game not already playing: "Cards", not "Fruits".
        assertEquals(listOf("Cards"), (0 until wheel.childCount).map { (wheel.getChildAt(it) as Button).text.toString() })
        wheel.getChildAt(0).performClick()

        assertNotNull(activity.slot("secondGameFragment"))
        assertEquals(View.GONE, wheel.visibility)
        // A click on the small second game makes it the big one.
        activity.findViewById<View>(R.id.game_layout_second).performClick()
        assertTrue(activity.isBig(R.id.game_layout_second))

        activity.presenter.onFinishGame(MultipleGamesContract.LAYOUT_SECOND)
        assertNull(activity.slot("secondGameFragment"))
        // Once the second game closes, the first takes the full width again.
        assertTrue(activity.isBig(R.id.game_layout_first))
        activity.presenter.onFinishGame(MultipleGamesContract.LAYOUT_FIRST)
        assertTrue(activity.isFinishing)
        // Closing the last game ends the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun aGameScreenThatAndroidCreatesAgainInANewProcessGoesToTheSplashScreenWithoutItsGames() {
        start(realMode = false)
        // The saved state, with its fragments, is handed to the screen created again.
        val state = Bundle().also { controller.saveInstanceState(it) }
        // Android ended the process: a new application, whose configs are not loaded yet.
        RuntimeEnvironment.getApplication().onCreate()
        // Only create() is run: with no configs the screen must finish before starting.
        val activity = Robolectric.buildActivity(MultipleGamesActivity::class.java, controller.intent).create(state).get()

        assertTrue(activity.isFinishing)
        assertNull(activity.slot("firstGameFragment"))
        val splash = shadowOf(activity).nextStartedActivity
        assertEquals(SplashScreenActivity::class.java.name, splash.component!!.className)
        // The default true makes the check fail if the extra is missing, not only if it is true.
        assertFalse(splash.getBooleanExtra("playSplashVideoExtra", true))
    }

    @Test
    fun inRealModeAnUnfinishedGameComesFirstAndResumesInANewScreen() {
        val activity = start(realMode = true, brokenGames = BrokenGames(listOf(BrokenGame("cards"))))
        // In real mode the unfinished-game check runs before any game loads, so the first slot
        // stays empty while its dialog shows.
        assertNull(activity.slot("firstGameFragment"))

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val result = shadowOf(activity).resultIntent
        assertEquals("cards", result.getStringExtra(MultipleGamesActivity.EXTRA_GAME_ID))
        // The caller is asked to open "cards" without checking again, so the dialog is not shown a
        // second time.
        assertTrue(result.getBooleanExtra(MultipleGamesActivity.EXTRA_SKIP_BROKEN_GAME_CHECK, false))
        assertTrue(activity.isFinishing)
    }
}

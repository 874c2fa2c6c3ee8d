package com.bralevo.unified.gamedetails

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.bralevo.game.download.GameDownloadInfoProvider
import com.bralevo.game.download.GameState
import com.bralevo.middle.model.config.GameVersionsConfig
import com.bralevo.game.assertStartsGame
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.MainActivity
import com.bralevo.unified.R
import com.bralevo.unified.commons.dialogs.CommonDialogFragment
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.endTest
import com.bralevo.unified.login.weblogin.WebLoginFragment
import com.bralevo.unified.splashscreen.SplashScreenActivity
import com.bralevo.unified.splashscreen.SplashScreenActivityTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameDetailsActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as LobbyApplication
    private val middle get() = app.middleLayer

    @Before
    fun loadConfigs() {
        // Each test needs the bundled configs in place before any activity reads them. Running the
        // splash screen with them is what loads them into the middle layer.
        Robolectric.buildActivity(SplashScreenActivity::class.java, SplashScreenActivityTest.bundledConfigs()).setup()
    }

    @After
    fun end() = endTest()

    private fun details(intent: Intent): GameDetailsActivity =
            Robolectric.buildActivity(GameDetailsActivity::class.java, intent).setup().get()

    private fun game(id: String) = middle.lobbyRepository.getLobbyGame(id)!!

    /** Clicks the view in the details page on top. */
    private fun click(activity: GameDetailsActivity, id: Int) {
        // Idling first commits any pending fragment transaction, so the lookup finds the page now
        // on top. Idling after lets the work the click posts run before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        activity.supportFragmentManager.findFragmentById(R.id.content_layout)!!.requireView().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aGamePlayedForRealFromNestedDetailsIsHandedBackAndRunByTheLobby() {
        middle.repository.userInfo.setLoggedIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.showGameDetails(game("roulette"), null, "search")
        // Details are started for a result. The same request's intent builds the activity here and
        // later carries the result back to main.
        val request = shadowOf(main).nextStartedActivityForResult
        val activity = details(request.intent)
        // A second details page opens inside the same activity rather than as a new one, so the
        // top fragment must now show blackjack.
        activity.showGameDetails(game("blackjack"), null, "search")
        shadowOf(Looper.getMainLooper()).idle()
        val top = activity.supportFragmentManager.findFragmentById(R.id.content_layout)!!.requireView()
        assertEquals("blackjack", top.findViewById<TextView>(R.id.game_details_name).text.toString())

        click(activity, R.id.game_details_play_real)
        val result = shadowOf(activity).resultIntent
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The launch source travels back inside the Analytic_params bundle, not as a plain extra.
        assertEquals("search", result.getBundleExtra("Analytic_params")!!.getString(GameDetailsPresenter.SOURCE_PARAM))

        // The details page only finishes with a result. The game starts once that result reaches
        // main.
        assertStartsGame(main, "blackjack", realMode = true) { shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result) }
    }

    @Test
    fun aLaunchWaitsForTheLoginForAnUpdateOfAStaleGameAndForConfirmationBesideOtherGames() {
        val activity = details(GameDetailsActivity.createStartingIntent(app, game("blackjack"), 1, "search"))
        click(activity, R.id.game_details_play_real)
        assertTrue(activity.supportFragmentManager.fragments.any { it is WebLoginFragment })
        // The brand's login page takes the screen; the player goes back to the details.
        activity.supportFragmentManager.popBackStackImmediate()

        // The player is now logged in, and the config asks for blackjack version 2.0. The click
        // then starts nothing: the page stays open and the state is still Installed.
        middle.repository.userInfo.setLoggedIn()
        middle.repository.configs.gameVersionsConfig = GameVersionsConfig(gameVersions = mapOf("blackjack" to "2.0"))
        click(activity, R.id.game_details_play_real)
        assertFalse(activity.isFinishing)
        assertEquals(GameState.Installed, GameDownloadInfoProvider.getState("blackjack"))

        val second = details(GameDetailsActivity.createStartingIntent(app, game("blackjack"), 2, "search"))
        click(second, R.id.game_details_play_fun)
        assertFalse(second.isFinishing)
        // single() fails if the click shows no confirmation or more than one.
        val confirm = second.supportFragmentManager.fragments.filterIsInstance<CommonDialogFragment>().single()
        (confirm.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(second.isFinishing)
        assertEquals("blackjack", shadowOf(second).resultIntent.getStringExtra("gameID"))
        // The default of true makes this fail when the extra is absent, so it proves an explicit
        // false.
        assertFalse(shadowOf(second).resultIntent.getBooleanExtra("realMode", true))

        // A launch asked in fun mode stays in fun mode through the confirmation.
        val third = details(GameDetailsActivity.createStartingIntent(app, game("blackjack"), 2, "search"))
        // runGame is called directly, so fun mode is asked for without any button.
        third.runGame(LaunchGameParams("blackjack", false))
        shadowOf(Looper.getMainLooper()).idle()
        val confirmFun = third.supportFragmentManager.fragments.filterIsInstance<CommonDialogFragment>().single()
        (confirmFun.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shadowOf(third).resultIntent.getBooleanExtra("realMode", true))
    }
}

package com.bralevo.gameplatform

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.bralevo.game.TestUserGameService
import com.bralevo.game.testLobby
import com.bralevo.gameplatform.overlay.Core2GameFragment
import com.bralevo.gameplatform.overlay.view.game.RegulationButton
import com.bralevo.ngm.games.common4.core.context.GameContext
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.model.LicenseeSettings
import com.bralevo.unified.commons.model.RegulationType
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import playn.core.Platform.Lifecycle
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NativeGameTest {

    @Test
    fun nativeGameStartsItsCoreAndViewUnderTheBarsGetsPauseAndResumeAndKeepsOneRegulationButtonAcrossModeChanges() {
        val userGameService = TestUserGameService()
        // Only these members answer; the rest get testLobby's defaults. formatMoney divides by 100
        // with integer division, so 100000 shows as "EUR 1000".
        val lobby = testLobby(mapOf(
            "getUserGameService" to { _ -> userGameService },
            "getRegulationType" to { _ -> RegulationType.DK },
            "getLicenseeSettings" to { _ -> LicenseeSettings() },
            "getRegulationButton" to { args -> RegulationButton((args!![0] as View).context) },
            "formatMoney" to { args -> "EUR " + (args!![0] as Long) / 100 }))
        NCGamePlatform.init(RuntimeEnvironment.getApplication(), lobby, "http://127.0.0.1:1/games", "b1")
        // The game file names the core class the fragment starts and marks the game as a table
        // game.
        File(NCGamePlatform.get().getGameDestinationDirectory("roulette").apply { mkdirs() }, NCGamePlatform.GAME_FILE)
            .writeText("coreClass=com.bralevo.ngm.games.common4.table.roulette.project.RouletteCore\ntableGame=true\n")
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val activity = controller.get()
        val game = Core2GameFragment.newInstance("roulette", false)

        // commitNow adds the fragment at once, so its view exists for the checks below.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, game, Core2GameFragment.TAG).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        // The bottom bar's root view, so the later lookups search the whole window.
        val bar = activity.findViewById<View>(R.id.bottomBar).rootView
        // The game's view lies under the bars, and the game gets the screen's pause and resume.
        assertSame(game.gameView(), (game.view as ViewGroup).getChildAt(0))
        val events = mutableListOf<Lifecycle>()
        game.platform().lifecycle.connect { events += it }
        // The activity's pause and resume must reach the game as exactly PAUSE, then RESUME.
        controller.pause().resume()
        assertEquals(listOf(Lifecycle.PAUSE, Lifecycle.RESUME), events)

        // The starting balance of 100000 shows through formatMoney as "EUR 1000".
        assertEquals(100000L, GameContext.user().balance)
        assertEquals(I18N["GAMEUI_BOTTOM_BAR_PLAYING_FOR_FUN"], bar.findViewById<TextView>(R.id.playingForFunLabel).text)
        assertEquals("EUR 1000", bar.findViewById<TextView>(R.id.balance).text)

        val errors = ArrayList<Throwable>()
        // Collects RxJava errors that have no handler of their own. The reset in finally restores
        // the default handler for later tests.
        RxJavaPlugins.setErrorHandler { errors += it }
        try {
            userGameService.modes.onNext(true)
            // The same mode sent twice must neither raise an error nor add a second regulation
            // button.
            userGameService.modes.onNext(true)
        } finally {
            RxJavaPlugins.reset()
        }
        assertEquals(emptyList<Throwable>(), errors)
        assertEquals(1, bar.findViewById<FrameLayout>(R.id.regulationButtonContainer).childCount)
    }
}

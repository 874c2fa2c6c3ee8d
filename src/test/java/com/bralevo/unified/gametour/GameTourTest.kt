package com.bralevo.unified.gametour

import android.app.AlertDialog
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralevo.game.assertStartsGame
import com.bralevo.middle.waitingmessages.StandInServices
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.MainActivity
import com.bralevo.unified.R
import com.bralevo.unified.commons.dialogs.CommonDialogFragment
import com.bralevo.unified.commons.dialogs.CommonDialogs
import com.bralevo.unified.commons.game.GameTourModel
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.gamedetails.GameDetailsActivity
import com.bralevo.unified.main.openedcategory.gametile.GameItemView
import com.bralevo.unified.main.openedcategory.gametile.IGameItemView
import com.bralevo.unified.splashscreen.SplashScreenActivity
import com.bralevo.unified.splashscreen.SplashScreenActivityTest
import com.velvetec.VelveTecTests
import com.velvetec.VelveTecTests.fix
import com.velvetec.VelveTecTests.locationManager
import com.velvetec.client.ClientConfig
import com.velvetec.servers.GeoEngineServer
import com.velvetec.servers.TrueIpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameTourTest {
    /**
     * Only roulette gets a tile from these three ids. The last test also checks that this list's
     * order is left as it is.
     */
    private val tour = GameTourModel(listOf("blackjack", "unknown", "roulette"))

    @Before
    fun loadConfigs() {
        Robolectric.buildActivity(SplashScreenActivity::class.java, SplashScreenActivityTest.bundledConfigs()).setup()
    }

    private fun tiles(fragment: GameTourFragment): List<GameItemView> {
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.game_tour_games)
        // A RecyclerView creates no item views until measured and laid out. The 1000 by 2000 box
        // gives every item a view holder. Otherwise findViewHolderForAdapterPosition returns null
        // for off-screen items and the !! throws.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        // Each item view wraps the tile as its first child.
        return (0 until list.adapter!!.itemCount).map { (list.findViewHolderForAdapterPosition(it)!!.itemView as ViewGroup).getChildAt(0) as GameItemView }
    }

    /** The tour's list on the lobby screen, as the menu's Game tour opens it. */
    private fun tourList(main: MainActivity): GameTourFragment {
        // commitNow attaches the fragment before the lookup, and the idle runs what its creation
        // posts.
        main.supportFragmentManager.beginTransaction().replace(R.id.content_layout, GameTourFragment.newInstance(tour)).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.findFragmentById(R.id.content_layout) as GameTourFragment
    }

    @Test
    fun theTourListsItsNativeGamesATileOpensTheGamesDetailsAndItsPlayForFunStartsTheTourAtItsGame() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = tourList(main)
        val tiles = tiles(fragment)
        assertEquals(listOf("roulette"), tiles.map { it.gameInfo!!.id })

        tiles.single().performClick()
        val details = shadowOf(main).nextStartedActivityForResult
        assertEquals(GameDetailsActivity::class.java.name, details.intent.component!!.className)
        assertEquals("roulette", details.intent.getParcelableExtra<LobbyGameInfo>("game_info")!!.id)
        assertEquals(GameTourFragment.SOURCE, details.intent.getStringExtra(GameDetailsActivity.GAME_SOURCE))

        // The tour started at the tile's game plays that game for fun.
        assertStartsGame(main, "roulette", realMode = false) {
            (tiles.single().parent as View).findViewById<View>(R.id.game_item_play_fun).performClick()
        }
    }

    @Test
    fun underVelveTecPlayingForRealChecksTheLocationAndTheEnginesRefusalIsShown() {
        VelveTecTests.setUp()
        // A fix is in place before anything asks for the location, so the first check has one.
        shadowOf(locationManager).simulateLocation(fix("gps", 51.5, -0.13, 10f))
        val engine = GeoEngineServer()
        val trueIp = TrueIpServer()
        // The client is pointed at the local geo engine and true-IP servers started above.
        ClientConfig.setServerUrls(engine.url, trueIp.url)
        val services = StandInServices(passEnabled = true) {
            getAsJsonObject("regulations").getAsJsonObject("default").addProperty("velvetec_enabled", true)
        }
        try {
            // The terms are accepted and the age verified before the login, so neither is left to
            // prompt for.
            services.pas.accounts.find("ann")!!.termsVersion = services.pas.termsVersion
            services.middle.settings.isAgeVerified = true
            services.login()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val fragment = tourList(main)
            // Draining every start recorded so far means the final assertNull sees only what
            // follows the refusal.
            while (shadowOf(main).nextStartedActivity != null) Unit // the splash's start of the lobby
            (tiles(fragment).single().parent as View).findViewById<View>(R.id.game_item_play_real).performClick()
            fun dialog() = (main.supportFragmentManager.findFragmentByTag(CommonDialogs.TAG_LOCATION) as CommonDialogFragment?)?.dialog as AlertDialog?
            services.idleUntil("the location dialog") { dialog() != null }
            dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

            // The engine refuses the licence, whatever the device's fixes.
            VelveTecTests.waitUntil(20) {
                // Every poll feeds a new fix. The error text therefore comes from the engine's
                // answer, not from a missing location.
                shadowOf(locationManager).simulateLocation(fix("gps", 51.5, -0.13, 10f))
                dialog()?.findViewById<TextView>(android.R.id.message)?.text == "Your location could not be checked (error 607)\n"
            }
            dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Declining the refused check leaves no game or other activity started.
            assertNull(shadowOf(main).nextStartedActivity)
        } finally {
            // The servers close even when an assert fails, so later tests do not inherit them.
            services.close()
            engine.close()
            trueIp.close()
        }
    }

    @Test
    fun playingOrShowingAGameOfTheTourStartsTheTourAtThatGame() {
        val calls = ArrayList<String>()
        val navigator = object : GameTourContract.Navigator {
            override fun runGame(gameInfo: LobbyGameInfo, gameActivityOptions: Bundle?, analyticsParams: Map<String, String>?, gameTour: GameTourModel?) {
                calls += "run ${gameInfo.id} ${gameTour!!.suggestedGames}"
            }

            override fun showGameDetails(gameInfo: LobbyGameInfo, view: IGameItemView?, gameTour: GameTourModel, source: String) {
                calls += "details ${gameInfo.id} $source ${gameTour.suggestedGames}"
            }

            override fun startGameTour(gameTour: GameTourModel) {
                calls += "tour ${gameTour.suggestedGames}"
            }
        }
        val view = object : GameTourContract.View {
            override fun showGames(games: List<LobbyGameInfo>) {}
        }
        val middle = (RuntimeEnvironment.getApplication() as LobbyApplication).middleLayer
        val presenter = GameTourPresenter(view, navigator, middle, "tour", tour)
        val roulette = middle.lobbyRepository.getLobbyGame("roulette")

        // Each path puts the clicked game first and keeps the others in tour order. With roulette
        // clicked, [blackjack, unknown, roulette] becomes [roulette, blackjack, unknown]. Play for
        // fun starts the tour itself rather than running the game.
        presenter.onPlayForRealClicked(roulette, null)
        presenter.onGameInfoClicked(roulette, null)
        presenter.onPlayForFunClicked(roulette, null)
        assertEquals(listOf("run roulette [roulette, blackjack, unknown]",
                "details roulette tour [roulette, blackjack, unknown]",
                "tour [roulette, blackjack, unknown]"), calls)
        // The tour passed to the presenter keeps its own order after all three calls.
        assertEquals(listOf("blackjack", "unknown", "roulette"), tour.suggestedGames)
    }
}

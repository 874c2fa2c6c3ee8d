package com.bralevo.unified.gametour

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bralevo.game.allowGameStart
import com.bralevo.game.awaitStarted
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.MainActivity
import com.bralevo.unified.R
import com.bralevo.unified.commons.game.GameTourModel
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.gamedetails.GameDetailsActivity
import com.bralevo.unified.main.openedcategory.gametile.GameItemView
import com.bralevo.unified.main.openedcategory.gametile.IGameItemView
import com.bralevo.unified.multiple.MultipleGamesActivity
import com.bralevo.unified.splashscreen.SplashScreenActivity
import com.bralevo.unified.splashscreen.SplashScreenActivityTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameTourTest {
    private val tour = GameTourModel(listOf("blackjack", "unknown", "roulette"))

    @Before
    fun loadConfigs() {
        Robolectric.buildActivity(SplashScreenActivity::class.java, SplashScreenActivityTest.bundledConfigs()).setup()
    }

    private fun tiles(fragment: GameTourFragment): List<GameItemView> {
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.game_tour_games)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return (0 until list.adapter!!.itemCount).map { (list.findViewHolderForAdapterPosition(it)!!.itemView as ViewGroup).getChildAt(0) as GameItemView }
    }

    @Test
    fun theTourListsItsNativeGamesATileOpensTheGamesDetailsAndItsPlayForFunStartsTheTourAtItsGame() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.supportFragmentManager.beginTransaction().replace(R.id.content_layout, GameTourFragment.newInstance(tour)).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = main.supportFragmentManager.findFragmentById(R.id.content_layout) as GameTourFragment
        val tiles = tiles(fragment)
        assertEquals(listOf("roulette"), tiles.map { it.gameInfo!!.id })

        tiles.single().performClick()
        val details = shadowOf(main).nextStartedActivityForResult
        assertEquals(GameDetailsActivity::class.java.name, details.intent.component!!.className)
        assertEquals("roulette", details.intent.getParcelableExtra<LobbyGameInfo>("game_info")!!.id)
        assertEquals(GameTourFragment.SOURCE, details.intent.getStringExtra(GameDetailsActivity.GAME_SOURCE))

        // The tour started at the tile's game plays that game for fun.
        while (shadowOf(main).nextStartedActivityForResult != null) Unit // the splash's start of the lobby
        allowGameStart()
        (tiles.single().parent as View).findViewById<View>(R.id.game_item_play_fun).performClick()
        val game = awaitStarted(main)
        assertEquals(MultipleGamesActivity::class.java.name, game.intent.component!!.className)
        assertEquals("roulette", game.intent.getStringExtra(MultipleGamesActivity.EXTRA_GAME_ID))
        assertFalse(game.intent.getBooleanExtra(MultipleGamesActivity.EXTRA_REAL_MODE, true))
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

        presenter.onPlayForRealClicked(roulette, null)
        presenter.onGameInfoClicked(roulette, null)
        presenter.onPlayForFunClicked(roulette, null)
        assertEquals(listOf("run roulette [roulette, blackjack, unknown]",
                "details roulette tour [roulette, blackjack, unknown]",
                "tour [roulette, blackjack, unknown]"), calls)
        assertEquals(listOf("blackjack", "unknown", "roulette"), tour.suggestedGames)
    }
}

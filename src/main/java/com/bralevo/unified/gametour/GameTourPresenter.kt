/*
 * Presents a game tour. On each resume it looks up the tour's suggested game IDs in the lobby
 * repository, keeps the NGM-engine games and shows them in the view. Clicks on a game go through
 * the navigator to game details, a real-money run or a tour start. Each of these passes a copy of
 * the tour rotated so the clicked game comes first, while starting the whole tour keeps the stored
 * order. The navigator is force-unwrapped, so it must be set before any click handler runs.
 */
package com.bralevo.unified.gametour

import com.bralevo.middle.MiddleLayer
import com.bralevo.unified.common.BasePresenterWithGameItem
import com.bralevo.unified.commons.game.GameTourModel
import com.bralevo.unified.commons.model.GameEngine
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.main.openedcategory.gametile.IGameItemView

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class GameTourPresenter(view: GameTourContract.View, navigator: GameTourContract.Navigator, middleLayer: MiddleLayer, source: String, private val gameTour: GameTourModel): BasePresenterWithGameItem<GameTourContract.View, GameTourContract.Navigator>(view, navigator, middleLayer, source), GameTourContract.Presenter {

    /**
     * Rebuilt on every read, keeping the tour's order. IDs the repository can't find, or games on
     * another engine, are skipped, so the result can be shorter than suggestedGames or empty.
     */
    private val games: List<LobbyGameInfo>
        get() {
            val games = mutableListOf<LobbyGameInfo>()
            for (gameID in gameTour.suggestedGames) {
                val game = middleLayer.lobbyRepository.getLobbyGame(gameID)
                if (game != null && game.engineType == GameEngine.NGM) {
                    games.add(game)
                }
            }
            return games
        }

    public override fun onResume() {
        super.onResume()
        // The list is rebuilt here on every resume, so changes in the repository since the last
        // visit show up.
        view.showGames(games)
    }

    override fun onPlayForRealClicked(gameInfo: LobbyGameInfo, view: IGameItemView?) {
        middleLayer.velveTecHelper.showDialogIfNeeded()
            .subscribe(Action {
                // Runs only once the dialog completable completes; closed (an error), the player
                // stays on the tour.
                navigator!!.runGame(gameInfo, null, null, createGameTourForStartingGame(gameInfo))
            }, Consumer { })
    }

    override fun onGameInfoClicked(gameInfo: LobbyGameInfo, view: IGameItemView?) {
        navigator!!.showGameDetails(gameInfo, view, createGameTourForStartingGame(gameInfo), source)
    }

    override fun gameItemClicked(gameInfo: LobbyGameInfo, view: IGameItemView?) {
        navigator!!.showGameDetails(gameInfo, view, createGameTourForStartingGame(gameInfo), source)
    }

    override fun startTourClicked() {
        // Passes the stored tour unchanged, unlike the per-game handlers, which pass a rotated
        // copy.
        navigator!!.startGameTour(gameTour)
    }

    override fun onPlayForFunClicked(gameInfo: LobbyGameInfo, view: IGameItemView?) {
        navigator!!.startGameTour(createGameTourForStartingGame(gameInfo))
    }

    override fun onPlayGameClicked(gameInfo: LobbyGameInfo, view: IGameItemView?) {
        navigator!!.startGameTour(createGameTourForStartingGame(gameInfo))
    }

    // Copies the tour with its suggested games rotated so that the given game comes first
    private fun createGameTourForStartingGame(game: LobbyGameInfo): GameTourModel {
        // The rotated list is assigned to the copy, so this method doesn't reassign gameTour's own
        // suggestedGames.
        val newGameTour = GameTourModel(gameTour)
        val gamesList = gameTour.suggestedGames

        var startGameIndex: Int = -1

        for (i in gamesList.indices) {
            // The match ignores case and the first match wins. game.id must be non-null or this
            // throws.
            if (gamesList[i].equals(game.id!!, true)) {
                startGameIndex = i
                break
            }
        }

        val newGamesList = mutableListOf<String>()
        // Example: for [a, b, c, d] with c clicked, the index is 2, giving [c, d] then [a, b],
        // which is [c, d, a, b]. If no ID matches, the index stays -1 and subList(-1, …) throws
        // IndexOutOfBoundsException.
        newGamesList.addAll(gamesList.subList(startGameIndex, gamesList.size))
        newGamesList.addAll(gamesList.subList(0, startGameIndex))
        newGameTour.suggestedGames = newGamesList

        return newGameTour
    }
}

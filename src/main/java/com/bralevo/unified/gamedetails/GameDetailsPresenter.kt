package com.bralevo.unified.gamedetails

import com.bralevo.middle.MiddleLayer
import com.bralevo.unified.commons.game.GameTourModel
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.header.HeaderPresenter

/**
 * Shows the game with the user's login state; play for real asks a logged-out user to log in
 * first. source, the screen the details were opened from, goes with the launch.
 */
class GameDetailsPresenter(
    view: GameDetailsContract.View,
    navigator: GameDetailsContract.Navigator,
    private val middleLayer: MiddleLayer,
    private val gameInfo: LobbyGameInfo,
    private val gameTour: GameTourModel?,
    private val source: String
) : HeaderPresenter<GameDetailsContract.View, GameDetailsContract.Navigator>(view, navigator), GameDetailsContract.Presenter {

    /**
     * The login state is read on every start, so coming back from the login updates the play
     * button.
     */
    override fun onStart() {
        view.showGame(gameInfo, middleLayer.userService.userState.isLoggedIn, gameTour != null)
    }

    override fun onPlayForRealClicked() {
        // A logged-out user is sent to the login, and nothing launches.
        if (!middleLayer.userService.userState.isLoggedIn) {
            navigator?.showLogin()
            return
        }
        // The game must have an id. The !! throws otherwise. The source goes with the launch under
        // "game_source".
        navigator?.runGame(LaunchGameParams(gameInfo.id!!, true, analyticsParams = mapOf(SOURCE_PARAM to source))
                .also { it.gameInfo = gameInfo })
    }

    override fun onPlayForFunClicked() {
        // Play for fun needs no login.
        navigator?.runGameForDemo(gameInfo, null, mapOf(SOURCE_PARAM to source))
    }

    override fun onStartTourClicked() {
        // Does nothing for a game opened outside a tour.
        gameTour?.let { navigator?.startGameTour(it) }
    }

    companion object {
        const val SOURCE_PARAM = "game_source"
    }
}

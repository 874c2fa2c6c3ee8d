package com.bralevo.unified.common

import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.main.openedcategory.gametile.IGameItemView

/**
 * The navigation every lobby shell offers its screens: run a game, show its details, go home.
 */
interface ICommonNavigator {
    fun runGame(launchGameParams: LaunchGameParams)

    /**
     * view is optional and defaults to null. source names the screen the game was opened from.
     */
    fun showGameDetails(gameInfo: LobbyGameInfo, view: IGameItemView? = null, source: String)

    fun goToMainScreen()
}

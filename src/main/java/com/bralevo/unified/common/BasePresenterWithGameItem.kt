package com.bralevo.unified.common

import com.bralevo.middle.MiddleLayer
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.main.openedcategory.gametile.IGameItemView

/**
 * The base of the presenters of screens with game tiles. With a common navigator a tile opens its
 * game's details, and play runs the game for real (play for fun: in demo); source names the screen
 * the game was opened from.
 */
abstract class BasePresenterWithGameItem<V, N>(
    protected val view: V,
    protected var navigator: N?,
    protected val middleLayer: MiddleLayer,
    protected val source: String
) : PresenterWithGameItem {

    open fun onResume() {}

    /**
     * Does nothing when the navigator is null or is not an ICommonNavigator.
     */
    override fun gameItemClicked(gameInfo: LobbyGameInfo, view: IGameItemView?) {
        (navigator as? ICommonNavigator)?.showGameDetails(gameInfo, view, source)
    }

    /**
     * The info button acts like a tile click and opens the details.
     */
    override fun onGameInfoClicked(gameInfo: LobbyGameInfo, view: IGameItemView?) = gameItemClicked(gameInfo, view)

    override fun onPlayForRealClicked(gameInfo: LobbyGameInfo, view: IGameItemView?) = runGame(gameInfo, true)

    override fun onPlayForFunClicked(gameInfo: LobbyGameInfo, view: IGameItemView?) = runGame(gameInfo, false)

    /**
     * A plain play click counts as real play.
     */
    override fun onPlayGameClicked(gameInfo: LobbyGameInfo, view: IGameItemView?) = runGame(gameInfo, true)

    /**
     * The game id must be set, since a null id throws here. The whole game info is carried along
     * on the params.
     */
    private fun runGame(gameInfo: LobbyGameInfo, isReal: Boolean) {
        (navigator as? ICommonNavigator)?.runGame(LaunchGameParams(gameInfo.id!!, isReal).also { it.gameInfo = gameInfo })
    }
}

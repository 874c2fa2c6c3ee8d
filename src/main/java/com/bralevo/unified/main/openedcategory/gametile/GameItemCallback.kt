package com.bralevo.unified.main.openedcategory.gametile

import com.bralevo.unified.commons.model.LobbyGameInfo

/**
 * Takes the clicks on game tiles, and on their play buttons where the tiles have them.
 */
interface GameItemCallback {
    fun onItemClicked(gameInfo: LobbyGameInfo, view: IGameItemView)

    /**
     * Empty defaults, so callbacks for tiles without play buttons need only onItemClicked.
     */
    fun onPlayForRealClicked(gameInfo: LobbyGameInfo, view: IGameItemView) {}

    fun onPlayForFunClicked(gameInfo: LobbyGameInfo, view: IGameItemView) {}
}

package com.bralevo.unified.main.openedcategory.gametile

import com.bralevo.unified.commons.model.LobbyGameInfo

/**
 * Takes the clicks on game tiles.
 */
interface GameItemCallback {
    fun onItemClicked(gameInfo: LobbyGameInfo, view: IGameItemView)
}

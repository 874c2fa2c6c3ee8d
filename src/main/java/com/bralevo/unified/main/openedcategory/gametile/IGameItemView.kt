package com.bralevo.unified.main.openedcategory.gametile

import com.bralevo.unified.commons.model.LobbyGameInfo

/**
 * A game tile: the view a game's details or launch start from.
 */
interface IGameItemView {
    /**
     * Null while the tile has not been bound to a game.
     */
    val gameInfo: LobbyGameInfo?
}

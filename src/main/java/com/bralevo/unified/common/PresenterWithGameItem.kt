package com.bralevo.unified.common

import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.main.openedcategory.gametile.IGameItemView

/**
 * A presenter of a screen with game tiles: what a tile's buttons and a click on it do.
 */
interface PresenterWithGameItem {
    /**
     * Every handler takes a nullable tile view, so a caller without a tile passes null.
     */
    fun gameItemClicked(gameInfo: LobbyGameInfo, view: IGameItemView?)
    fun onGameInfoClicked(gameInfo: LobbyGameInfo, view: IGameItemView?)
    fun onPlayForRealClicked(gameInfo: LobbyGameInfo, view: IGameItemView?)
    fun onPlayForFunClicked(gameInfo: LobbyGameInfo, view: IGameItemView?)
    fun onPlayGameClicked(gameInfo: LobbyGameInfo, view: IGameItemView?)
}

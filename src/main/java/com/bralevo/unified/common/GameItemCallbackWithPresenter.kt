package com.bralevo.unified.common

import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.main.openedcategory.gametile.GameItemCallback
import com.bralevo.unified.main.openedcategory.gametile.IGameItemView

/**
 * Hands a game tile's clicks to the screen's presenter.
 */
open class GameItemCallbackWithPresenter(private val presenter: PresenterWithGameItem) : GameItemCallback {
    /**
     * A tile click goes to gameItemClicked, which in BasePresenterWithGameItem shows the details.
     */
    override fun onItemClicked(gameInfo: LobbyGameInfo, view: IGameItemView) = presenter.gameItemClicked(gameInfo, view)

    /**
     * The tile view is never null here, though the presenter accepts null.
     */
    override fun onPlayForRealClicked(gameInfo: LobbyGameInfo, view: IGameItemView) = presenter.onPlayForRealClicked(gameInfo, view)

    override fun onPlayForFunClicked(gameInfo: LobbyGameInfo, view: IGameItemView) = presenter.onPlayForFunClicked(gameInfo, view)
}

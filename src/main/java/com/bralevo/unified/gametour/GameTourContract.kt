package com.bralevo.unified.gametour

import android.os.Bundle
import com.bralevo.unified.commons.game.GameTourModel
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.main.openedcategory.gametile.IGameItemView

/**
 * The game tour screen: the tour's games, each playable for real or shown in detail, and the
 * start of the tour, from its first game or from a chosen one.
 */
interface GameTourContract {
    interface View {
        fun showGames(games: List<LobbyGameInfo>)
    }

    interface Presenter {
        fun startTourClicked()
    }

    interface Navigator {
        fun runGame(gameInfo: LobbyGameInfo, gameActivityOptions: Bundle?, analyticsParams: Map<String, String>?, gameTour: GameTourModel?)
        /**
         * The tour is passed on, so the details screen can offer to start it from this game.
         */
        fun showGameDetails(gameInfo: LobbyGameInfo, view: IGameItemView?, gameTour: GameTourModel, source: String)
        fun startGameTour(gameTour: GameTourModel)
    }
}

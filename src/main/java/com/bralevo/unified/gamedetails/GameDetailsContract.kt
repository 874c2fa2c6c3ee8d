package com.bralevo.unified.gamedetails

import android.os.Bundle
import com.bralevo.middle.lobby.model.promotions.PromotionItem
import com.bralevo.unified.common.ICommonNavigator
import com.bralevo.unified.commons.game.GameTourModel
import com.bralevo.unified.commons.model.GameInfo
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.header.HeaderNavigator
import com.bralevo.unified.submenu.SubmenuContract

/**
 * A game's details: its name and type, play for real (logged in) or for fun, and, opened from a
 * game tour, the tour from this game.
 */
interface GameDetailsContract {
    interface View {
        /**
         * hasGameTour decides whether the start-tour button shows.
         */
        fun showGame(gameInfo: LobbyGameInfo, isLoggedIn: Boolean, hasGameTour: Boolean)
    }

    interface Presenter {
        fun onPlayForRealClicked()
        fun onPlayForFunClicked()
        fun onStartTourClicked()
    }

    /**
     * Besides its own screens, this is the common, header and submenu navigation.
     */
    interface Navigator : ICommonNavigator, HeaderNavigator, SubmenuContract.Navigator {
        fun runGameForDemo(gameInfo: GameInfo, options: Bundle?, analyticsParams: Map<String, String>?)
        /**
         * gameTour is null when the game does not run as part of a tour.
         */
        fun runGame(gameInfo: LobbyGameInfo, gameActivityOptions: Bundle?, analyticsParams: Map<String, String>?, gameTour: GameTourModel?)
        fun startGameTour(gameTour: GameTourModel)
        fun showSearch()
        fun openExternalApp(packageName: String)
        fun showMyAccount()
        fun handlePromotionClick(promotionItem: PromotionItem)
        fun enqueueClosingCurrentScreen()
        fun showSuccessfulRegistrationMessage()
        fun startMainScreen()
    }
}

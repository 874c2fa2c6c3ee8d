package com.bralevo.unified.commons.game

import android.os.Bundle

/**
 * What every game screen offers: its view takes the alerts' buttons, its navigator leaves the
 * game for another game or that game's details.
 */
interface GameContract {

    interface View {
        fun onAlertButtonClicked(requestId: Int, buttonType: Int, extras: Bundle?)
    }

    /**
     * Both calls leave the current game. gameSource goes along with the game id.
     */
    interface Navigator {
        fun goToGame(gameId: String, gameSource: String)

        fun openGameInfo(gameId: String, gameSource: String)
    }
}

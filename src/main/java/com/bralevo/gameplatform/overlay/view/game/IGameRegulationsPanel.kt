package com.bralevo.gameplatform.overlay.view.game

import android.view.View

/**
 * The time-and-loss panel (Spain) over a native game: session time, bets, wins and their
 * difference.
 */
interface IGameRegulationsPanel {
    /**
     * The view the bar adds. All amounts are in cents and time is in ms, as GameRegulationsPanel
     * shows them.
     */
    val view: View
    fun setVisibility(visibility: Int)
    fun setCurrency(currency: String)
    /**
     * The difference is shown just as it is given; the panel doesn't work it out from bets and
     * wins.
     */
    fun updateLimitDifference(difference: Long)
    fun updateTimeLimit(time: Long)
    fun updateBets(bets: Long)
    fun updateWins(wins: Long)
}

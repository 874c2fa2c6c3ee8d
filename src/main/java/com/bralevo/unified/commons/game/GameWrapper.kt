package com.bralevo.unified.commons.game

/**
 * The game screen as the regulation clock sees it.
 */
interface GameWrapper {
    /**
     * True when the game, in the given mode, lets the regulation clock bar show.
     */
    fun canShowRegulationClock(isRealMode: Boolean): Boolean
}

package com.bralevo.gameplatform.event.freespinbonus

/**
 * Posted on a native game's event bus: the number of free spins the bonus has left. With
 * showDebugNotification set, the game also tells the player of it.
 */
class FreeSpinsBonusUpdateEvent(val freeSpins: Int) {
    /**
     * Defaults to false, so the poster sets it after construction to make the game tell the
     * player.
     */
    var showDebugNotification = false
}

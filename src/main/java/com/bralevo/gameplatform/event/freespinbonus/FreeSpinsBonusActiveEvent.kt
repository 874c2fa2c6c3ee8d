package com.bralevo.gameplatform.event.freespinbonus

/**
 * Posted on a native game's event bus: whether a free-spins bonus is active. With
 * showDebugNotification set, the game also tells the player of it.
 */
class FreeSpinsBonusActiveEvent(val isActive: Boolean) {
    /**
     * Defaults to false, so the poster sets it after construction to make the game tell the
     * player.
     */
    var showDebugNotification = false
}

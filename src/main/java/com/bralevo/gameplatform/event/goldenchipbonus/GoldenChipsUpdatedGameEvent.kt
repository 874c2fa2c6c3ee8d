package com.bralevo.gameplatform.event.goldenchipbonus

import org.json.JSONObject

/**
 * Posted on a native game's event bus: the player's golden chips, as the gateway's notification
 * ("availableChips" maps each chip value to its count). With showDebugNotification set, the game
 * also tells the player of it.
 */
class GoldenChipsUpdatedGameEvent(val notification: JSONObject) {
    /**
     * Defaults to false, so the poster sets it after construction to make the game tell the
     * player.
     */
    var showDebugNotification = false
}

package com.bralevo.middle.model.config.lobby

/**
 * A section of type "games": the ids of the games it lists.
 */
class GamesSection : Section() {
    /**
     * Null when the section lists no games.
     */
    var games: List<String>? = null
}

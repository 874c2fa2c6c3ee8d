package com.bralevo.unified.commons.game

import java.io.Serializable

/**
 * A game tour: the games it suggests, played in this order.
 */
class GameTourModel(var suggestedGames: List<String> = emptyList()) : Serializable {
    /** A copy with its own list of games. */
    constructor(gameTour: GameTourModel) : this(ArrayList(gameTour.suggestedGames))
}

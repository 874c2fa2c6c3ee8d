package com.bralevo.unified.commons.game

/**
 * Starts a game for real money by its id, e.g. from a web page's command.
 */
interface GameLauncher {
    /**
     * Always launches in real-money mode; this interface has no fun-mode call.
     */
    fun runGameForReal(gameId: String, analyticsParams: Map<String, String>)
}

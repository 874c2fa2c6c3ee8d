package com.bralevo.middle.userservice

/**
 * What the game server answers about the player's unfinished games.
 */
open class BrokenGamesInfo

/**
 * The unfinished games of the player, by game id, to be resumed.
 */
class BrokenGames(val games: List<BrokenGame>) : BrokenGamesInfo()

/**
 * gameId is required, and windowSessionId may be absent.
 */
class BrokenGame(val gameId: String, val windowSessionId: String? = null)

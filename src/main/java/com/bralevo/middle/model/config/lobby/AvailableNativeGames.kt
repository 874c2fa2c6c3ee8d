package com.bralevo.middle.model.config.lobby

/**
 * The names of the games that run natively.
 */
class AvailableNativeGames(val games: Array<String>)

package com.bralevo.gameplatform.event.regulation

/**
 * Posted on the game's event bus: the Spain panel's bets, wins (in cents) and session time (ms).
 */
class UpdateSpainRegulationsEvent(val wins: Long, val bets: Long, val time: Long)

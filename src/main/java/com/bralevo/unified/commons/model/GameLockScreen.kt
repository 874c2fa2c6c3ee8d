package com.bralevo.unified.commons.model

/**
 * The lock screen shown over a game.
 */
class GameLockScreen

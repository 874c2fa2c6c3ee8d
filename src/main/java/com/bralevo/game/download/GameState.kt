package com.bralevo.game.download

/**
 * Where a game stands on the device, from never fetched to installed.
 */
enum class GameState {
    /**
     * The default for a game with no saved state.
     */
    Non,
    Paused,
    CheckingUpdate,
    WaitingForUpdate,
    Updating,
    Installed,
    Failed
}

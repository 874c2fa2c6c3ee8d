package com.bralevo.gameplatform

/**
 * The mode a native game was launched in.
 */
enum class GameLaunchMode {
    /**
     * The order of the constants sets their ordinals, so new modes go at the end.
     */
    REAL_MODE,
    FUN_MODE
}

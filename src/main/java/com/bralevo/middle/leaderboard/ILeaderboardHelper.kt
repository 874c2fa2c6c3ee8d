package com.bralevo.middle.leaderboard

/**
 * The leaderboard pages: whether the brand has them, and the URL id of the leaderboard page.
 */
interface ILeaderboardHelper {
    val isFeatureEnabled: Boolean

    companion object {
        /**
         * This is the key LeaderboardHelper looks for in the brand's URLs config.
         */
        const val discoveryCode = "leaderboard"
    }
}

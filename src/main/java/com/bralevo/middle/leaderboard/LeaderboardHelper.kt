package com.bralevo.middle.leaderboard

import com.bralevo.middle.data.Repository

/**
 * The leaderboard is on when the brand's URLs config names its page.
 */
class LeaderboardHelper(private val repository: Repository) : ILeaderboardHelper {
    /**
     * Only the key's presence counts, so an empty URL still turns the feature on.
     */
    override val isFeatureEnabled: Boolean
        get() = repository.urlsConfig.containsKey(ILeaderboardHelper.discoveryCode)
}

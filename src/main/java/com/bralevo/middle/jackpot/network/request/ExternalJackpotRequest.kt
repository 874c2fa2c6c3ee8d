package com.bralevo.middle.jackpot.network.request

import com.bralevo.middle.data.Repository
import com.bralevo.middle.data.games.GamesRepository
import com.bralevo.middle.jackpot.JackpotManager.Jackpots
import com.bralevo.middle.jackpot.network.JackpotRequest
import okhttp3.OkHttpClient

/**
 * The licensee's own jackpot endpoint (the environment's jackpotUrl).
 */
class ExternalJackpotRequest(
    private val gamesRepository: GamesRepository,
    private val repository: Repository,
    okHttpClient: OkHttpClient,
    currency: String,
    private val url: String
) : JackpotRequest(okHttpClient, currency) {
    /**
     * Each call polls the URL given at construction. Failures from fetch reach the caller.
     */
    override fun execute(): Jackpots = fetch(url)
}

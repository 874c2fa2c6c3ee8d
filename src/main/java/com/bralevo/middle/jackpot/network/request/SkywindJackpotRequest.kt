package com.bralevo.middle.jackpot.network.request

import com.bralevo.middle.data.Repository
import com.bralevo.middle.data.games.GamesRepository
import com.bralevo.middle.jackpot.JackpotManager.Jackpots
import com.bralevo.middle.jackpot.network.JackpotRequest
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The second jackpot provider, at the brand's "skywind_jackpot" URL.
 */
class SkywindJackpotRequest(
    private val gamesRepository: GamesRepository,
    private val repository: Repository,
    okHttpClient: OkHttpClient,
    currency: String
) : JackpotRequest(okHttpClient, currency) {

    /**
     * This is read from the config on every access, so a changed URL takes effect on the next
     * call.
     */
    private val url: String?
        get() = repository.urlsConfig[URL_ID]

    /**
     * True when the brand names the endpoint and it answers; any failure counts as unreachable.
     */
    val isExternalUrlAccessible: Boolean
        get() {
            val endpoint = url
            if (endpoint.isNullOrEmpty()) return false
            return try {
                // A HEAD request checks reachability without fetching a body. Any non-2xx answer
                // counts as unreachable.
                okHttpClient.newCall(Request.Builder().url(endpoint).head().build()).execute().use { it.isSuccessful }
            } catch (e: Exception) {
                false
            }
        }

    /**
     * This throws NullPointerException when the brand names no URL, so check
     * isExternalUrlAccessible first.
     */
    override fun execute(): Jackpots = fetch(url!!)

    companion object {
        const val URL_ID = "skywind_jackpot"
    }
}

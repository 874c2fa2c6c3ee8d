package com.bralevo.middle.jackpot.network

import com.bralevo.middle.jackpot.JackpotManager.JackpotInfo
import com.bralevo.middle.jackpot.JackpotManager.Jackpots
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException

/**
 * One jackpot endpoint. The endpoint answers GET url?currency=CODE with
 * {"executeInterval": seconds, "jackpots": [{"id": .., "amounts": [..], "seed": ..}]}.
 */
abstract class JackpotRequest(protected val okHttpClient: OkHttpClient, protected val currency: String) {

    /**
     * Polls the endpoint once; throws when it cannot be reached or answers with an error.
     */
    abstract fun execute(): Jackpots

    protected fun fetch(url: String): Jackpots {
        // setQueryParameter replaces any currency already in the URL. A malformed URL throws
        // IllegalArgumentException.
        val httpUrl = url.toHttpUrl().newBuilder().setQueryParameter("currency", currency).build()
        // use closes the response even when the status check or parsing throws.
        okHttpClient.newCall(Request.Builder().url(httpUrl).build()).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Jackpot request failed: ${response.code}")
            }
            // A body that is not a JSON object throws JSONException, which fails the poll.
            return parse(JSONObject(response.body!!.string()))
        }
    }

    private fun parse(json: JSONObject): Jackpots {
        val list = ArrayList<JackpotInfo>()
        val jackpots = json.optJSONArray("jackpots")
        // With no "jackpots" array the list is empty.
        for (i in 0 until (jackpots?.length() ?: 0)) {
            val item = jackpots!!.getJSONObject(i)
            // Every item needs "id" and "amounts". If either is missing, the item throws and the
            // whole poll fails.
            val amounts = item.getJSONArray("amounts")
            list.add(JackpotInfo(
                item.getString("id"),
                List(amounts.length()) { amounts.getLong(it) },
                if (item.has("seed")) item.getLong("seed") else null
            ))
        }
        // A missing "executeInterval" gives 0, which hasExecuteInterval reads as none.
        return Jackpots(list, json.optLong("executeInterval", 0))
    }
}

package com.bralevo.unified.commons.game.user

import com.bralevo.middle.data.Repository
import com.bralevo.middle.frontend.multidomain.MultiDomain
import com.bralevo.middle.userservice.BrokenGame
import com.bralevo.middle.userservice.BrokenGames
import com.bralevo.middle.userservice.BrokenGamesInfo
import com.bralevo.unified.utils.Logger
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The player's games on the game server ("/games/" on the services domain): the unfinished games
 * of the session, and ending all its game window sessions. The session is named by the user name
 * and the casino session token of the login.
 */
class UserGameServiceImpl(private val repository: Repository, private val multiDomain: MultiDomain) : UserGameService {
    /**
     * Starts in real mode. New subscribers get the current mode at once.
     */
    private val gameModeSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(true)

    override var isRealMode: Boolean
        get() = gameModeSubject.value!!
        set(value) {
            // Setting the same mode again emits nothing, so subscribers only see changes.
            if (value != gameModeSubject.value) gameModeSubject.onNext(value)
        }

    override fun gameModeObservable(): Observable<Boolean> = gameModeSubject

    /**
     * Runs on the io scheduler. An HTTP or server error reaches the subscriber as IOException or
     * IllegalStateException.
     */
    override fun getBrokenGames(realMode: Boolean): Single<BrokenGamesInfo> = Single.fromCallable<BrokenGamesInfo> {
        val reply = call("GET", "broken", realMode)
        // A reply without "games" gives an empty list.
        BrokenGames(reply.getAsJsonArray("games")?.map { game ->
            val item = game.asJsonObject
            // A missing gameId throws. A windowSessionId that is absent or JSON null becomes null.
            BrokenGame(item.get("gameId").asString, item.get("windowSessionId")?.takeUnless { it.isJsonNull }?.asString)
        } ?: emptyList())
    }.subscribeOn(Schedulers.io())

    /** The broken games to offer the player: none when there are none. */
    override fun getFilteredBrokenGames(brokenGamesInfo: BrokenGamesInfo?): BrokenGamesInfo? =
            if (brokenGamesInfo is BrokenGames && brokenGamesInfo.games.isEmpty()) null else brokenGamesInfo

    override fun killAllWindowSessions() {
        // Failures are only logged, and no result comes back. The mode used is the one current at
        // the call.
        Completable.fromAction { call("POST", "kill", isRealMode) }
                .subscribeOn(Schedulers.io())
                .subscribe({}, { Logger.e(it) })
    }

    private fun call(method: String, name: String, realMode: Boolean): JsonObject {
        val credentials = repository.userInfo.loginCredentials
        // Name and token are URL-encoded, e.g. "a b" becomes "a+b". real is 1 for real money and 0
        // otherwise.
        val url = multiDomain.processUrl("/games/$name") + "?username=" + URLEncoder.encode(credentials.getUserName(), "UTF-8") +
                "&token=" + URLEncoder.encode(credentials.getSessionToken(), "UTF-8") + "&real=" + (if (realMode) 1 else 0)
        // Each call opens its own connection, and finally always disconnects it.
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // 30 s to connect, and 30 s for each read.
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Game server $name: HTTP ${connection.responseCode}")
            }
            val reply = connection.inputStream.use { JsonParser.parseReader(it.reader(Charsets.UTF_8)).asJsonObject }
            // A missing errorCode also throws, since null is not 0. The exception's message may be
            // null.
            if (reply.get("errorCode")?.asInt != 0) {
                throw IllegalStateException(reply.get("errorMessage")?.asString)
            }
            return reply
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MS = 30_000
    }
}

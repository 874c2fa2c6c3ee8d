// Stand-in: the player accounts shared by the PAS login service, the game server's broken-games
// answer and the operator's Facebook-connect page stand-ins (tests start them on 127.0.0.1).
package com.bralevo.stubs.pas

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class StandInAccount(
        val username: String,
        @Volatile var password: String,
        val birthDate: String = "1990-04-23",
        val email: String = "${username.lowercase()}@example.com"
) {
    @Volatile var termsVersion: String = ""
    @Volatile var passwordExpired = false
    @Volatile var gamStopSelfExcluded = false
    /** The player's jurisdiction has PAS check the location through VelveTec. */
    @Volatile var geolocationRequired = true
    @Volatile var fbUser: String? = null
    /** Messages PAS shows once, on the next login. */
    val pendingMessages: MutableList<String> = mutableListOf()
    /** Unfinished games, by game id. */
    val brokenGames: MutableList<String> = mutableListOf()
    val killedWindowSessions = mutableListOf<String>()
}

class StandInAccounts {
    private val accounts = ConcurrentHashMap<String, StandInAccount>()
    /** External (single sign-on) tokens issued by the Facebook-connect page, to their user names. */
    private val externalTokens = ConcurrentHashMap<String, String>()

    fun add(account: StandInAccount): StandInAccount = account.also { accounts[it.username.lowercase()] = it }

    fun find(username: String?): StandInAccount? = username?.let { accounts[it.trim().lowercase()] }

    fun byFbUser(fbUser: String): StandInAccount? = accounts.values.firstOrNull { it.fbUser == fbUser }

    fun issueExternalToken(account: StandInAccount): String =
            UUID.randomUUID().toString().also { externalTokens[it] = account.username }

    /** A token is good for one login. */
    fun redeemExternalToken(token: String?): String? = token?.let { externalTokens.remove(it) }
}

package com.bralevo.middle.features.krise

import com.bralevo.middle.IMiddleLayer
import com.bralevo.middle.data.games.GamesRepository
import com.bralevo.middle.network.Network
import com.bralevo.middle.userservice.BrokenGame
import com.bralevo.middle.userservice.BrokenGames
import com.bralevo.middle.userservice.BrokenGamesInfo
import com.bralevo.middle.userservice.UserService
import com.bralevo.ums.client.authentication.proxy.api.IAuthenticationService
import com.bralevo.unified.commons.model.LicenseeSettings
import com.bralevo.unified.commons.model.UserState
import com.bralevo.unified.utils.Logger
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.Maybe
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.CopyOnWriteArrayList
import rx.functions.Action1

/**
 * KRise, the brand's map and shop pages: the games they leave pending for the player (offered after
 * a login like broken games), the page last shown and the play mode it asked for.
 */
object KRiseHelper {
    const val map = "map"
    const val modeReal = "real"

    @JvmStatic var mode: String = modeReal
    @JvmStatic var lastVisitedPage: String? = null

    /** Game ids a KRise page opened before the player logged in, to be offered after the login. */
    val pendingGames: MutableList<String> = CopyOnWriteArrayList()

    private var userStateDisposable: Disposable? = null

    /** Follows the user's state: a logout drops the pending games. */
    fun setUserStateSubject(userStateSubject: BehaviorSubject<UserState>) {
        // A new subject replaces the old subscription, so only one follows the state.
        userStateDisposable?.dispose()
        // This starts false, so the first state, even a logged-out one, clears nothing. Only a
        // change from logged in to logged out clears.
        var wasLoggedIn = false
        userStateDisposable = userStateSubject.subscribe { state ->
            if (wasLoggedIn && !state.isLoggedIn) {
                pendingGames.clear()
                lastVisitedPage = null
            }
            wasLoggedIn = state.isLoggedIn
        }
    }

    /** The pending games as broken games, handed over once; an empty list when there are none or KRise is off. */
    fun getKRisePendingGames(middleLayer: IMiddleLayer): Maybe<BrokenGamesInfo> = Maybe.fromCallable {
        // The list is cleared even when KRise is off, so games left pending then are not offered
        // later.
        val games = if (middleLayer.repository.featureConfig.isKriseEnabled) pendingGames.map { BrokenGame(it) } else emptyList()
        pendingGames.clear()
        BrokenGames(games)
    }

    /** Asks the gateway for the game balance, which a KRise page may have changed. */
    fun makeBalanceRequest(network: Network) {
        // Nothing is sent without a network manager, a connection or the authentication service.
        network.networkManager?.takeIf { it.hasConnection() }
                ?.getServiceImplementation(IAuthenticationService::class.java)
                ?.getDynamicBalances(listOf(LicenseeSettings.CASINO_GAMING_BALANCE))
    }

    /**
     * Takes the messages a KRise page posts, JSON with an "action": "userState" is answered with
     * the player's state (makeRequest), "page" names the page shown, "openGame" opens a game the
     * lobby has (in the page's "mode"; before a login it is also kept pending), "balance" asks for the new balance,
     * "close" closes the page.
     */
    abstract class RequestConsumer(private val userService: UserService, private val gamesRepository: GamesRepository) : Action1<String> {
        /**
         * Receives the userState reply as a JSON string with action, loggedIn, userName and
         * balance.
         */
        abstract fun makeRequest(request: String)

        abstract fun openGame(gameId: String)

        abstract fun close()

        override fun call(message: String) {
            // A message that is not a JSON object is logged and ignored.
            val request = try {
                JsonParser.parseString(message).asJsonObject
            } catch (e: Exception) {
                Logger.e(e)
                return
            }
            // A missing field and a JSON null both read as null.
            fun field(name: String) = request.get(name)?.takeUnless { it.isJsonNull }?.asString
            // Unknown or missing actions are ignored. openGame needs a game that a games section
            // lists; otherwise nothing changes, mode included.
            when (field("action")) {
                "userState" -> makeRequest(JsonObject().apply {
                    val state = userService.userState
                    addProperty("action", "userState")
                    addProperty("loggedIn", state.isLoggedIn)
                    addProperty("userName", state.userName)
                    addProperty("balance", state.totalBalance)
                }.toString())
                "page" -> lastVisitedPage = field("page")
                "openGame" -> field("gameId")?.takeIf { gamesRepository.getGame(it) != null }?.let {
                    // The mode falls back to real when the page gives none, and stays set for
                    // later games.
                    mode = field("mode") ?: modeReal
                    // Kept pending before a login so that the game is offered as a broken game
                    // after it.
                    if (!userService.userState.isLoggedIn) pendingGames.add(it)
                    openGame(it)
                }
                "balance" -> userService.requestKRiseBalanceUpdate()
                "close" -> close()
            }
        }
    }
}

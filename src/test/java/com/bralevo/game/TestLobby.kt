package com.bralevo.game

import com.bralevo.middle.userservice.BrokenGamesInfo
import com.bralevo.unified.commons.GamesLobbyInterface
import com.bralevo.unified.commons.game.user.UserGameService
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import java.lang.reflect.Proxy

/**
 * A lobby for the game tests: each member answers from answers by its name, else with its type's
 * default.
 */
fun testLobby(answers: Map<String, (Array<Any?>?) -> Any?>): GamesLobbyInterface =
    Proxy.newProxyInstance(GamesLobbyInterface::class.java.classLoader, arrayOf(GamesLobbyInterface::class.java)) { _, method, args ->
        answers[method.name]?.invoke(args) ?: when (method.returnType) {
            // Primitive return types need a non-null value, since a proxy returning null for them
            // throws NullPointerException. An answer that returns null also falls through to these
            // defaults.
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            java.lang.Long.TYPE -> 0L
            String::class.java -> ""
            else -> null
        }
    } as GamesLobbyInterface

/**
 * The player's game side for the tests: the mode changes come from modes.
 */
class TestUserGameService(private val brokenGames: BrokenGamesInfo = BrokenGamesInfo()) : UserGameService {
    /**
     * A PublishSubject passes on only what is emitted after subscription, so a subscriber that
     * joins late misses earlier modes.
     */
    val modes: PublishSubject<Boolean> = PublishSubject.create()
    override var isRealMode = false
    override fun gameModeObservable(): Observable<Boolean> = modes
    override fun getBrokenGames(realMode: Boolean): Single<BrokenGamesInfo> = Single.just(brokenGames)
    /**
     * Returns its input unfiltered, null included.
     */
    override fun getFilteredBrokenGames(brokenGamesInfo: BrokenGamesInfo?): BrokenGamesInfo? = brokenGamesInfo
    override fun killAllWindowSessions() {}
}

package com.bralevo.middle.jackpot

import com.bralevo.middle.jackpot.JackpotManager.JackpotInfo
import com.bralevo.middle.userservice.LoginState
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

/**
 * Starts every provider with each new login state and joins their latest lists into one, counting
 * the one-second animation ticks since that list arrived.
 */
class JackpotManagerImpl(
    loginStates: Observable<LoginState>,
    providers: List<JackpotProvider>
) : JackpotManager {

    interface JackpotProvider {
        fun onStart(loginState: LoginState)
        fun getJackpotObservable(): Observable<List<JackpotInfo>>
    }

    /**
     * Each provider starts with an empty list, so combineLatest can emit before every provider has
     * answered. Without it, one silent provider would hold back every jackpot.
     */
    private val jackpots: Observable<List<JackpotInfo>> =
        Observable.combineLatest(providers.map { it.getJackpotObservable().startWith(emptyList<JackpotInfo>()) }) { lists ->
            lists.flatMap { @Suppress("UNCHECKED_CAST") (it as List<JackpotInfo>) }
        }
            .switchMap { list ->
                Observable.interval(0, TICK_SECONDS, TimeUnit.SECONDS).map { tick ->
                    list.forEach { it.tickCount = tick.toInt() }
                    list
                }
            }
            .replay(1)
            .refCount()

    init {
        // Providers restart only when the login state actually changes.
        loginStates.distinctUntilChanged().subscribe { loginState -> providers.forEach { it.onStart(loginState) } }
    }

    override fun getJackpotObservable(): Observable<List<JackpotInfo>> = jackpots

    companion object {
        private const val TICK_SECONDS = 1L
    }
}

/*
 * Polls two jackpot sources, an external endpoint and a Skywind endpoint, merges their lists and
 * pushes each merged list to subscribers through a publish subject. onStart starts a 30-second
 * poll once; when a merged result carries an execute interval, that poll is disposed and a new one
 * runs at the received interval. Each source keeps its last result in a volatile field, matched by
 * jackpot id so recalculateStepValue can set a start amount and a per-tick step for gradual
 * growth. The currency follows the login state passed to onStart and is read again on every poll.
 */
package com.bralevo.middle.jackpot

import android.content.Context
import com.bralevo.middle.data.Repository
import com.bralevo.middle.data.games.GamesRepository
import com.bralevo.middle.frontend.multidomain.MultiDomain
import com.bralevo.middle.jackpot.JackpotManager.JackpotInfo
import com.bralevo.middle.jackpot.JackpotManager.Jackpots
import com.bralevo.middle.jackpot.JackpotManager.Jackpots.Companion.empty
import com.bralevo.middle.jackpot.network.JackpotRequest
import com.bralevo.middle.jackpot.network.request.ExternalJackpotRequest
import com.bralevo.middle.jackpot.network.request.SkywindJackpotRequest
import com.bralevo.middle.userservice.LoginState
import com.bralevo.unified.commons.utils.rx.RxBridge
import com.bralevo.unified.utils.Logger
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import okhttp3.OkHttpClient
import rx.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

class ExternalJackpotProvider(
    private val repository: Repository,
    private val gamesRepository: GamesRepository,
    private val multiDomain: MultiDomain,
    private val context: Context,
    private val okHttpClient: OkHttpClient
) : JackpotManagerImpl.JackpotProvider {

    /**
     * An RxJava 1 PublishSubject: only lists emitted after a consumer subscribes reach it, and
     * nothing is replayed to late subscribers.
     */
    private val subject = PublishSubject.create<List<JackpotInfo>>()
    /**
     * Set on the first onStart and never cleared here, so later calls only update
     * currentLoginState and do not restart polling.
     */
    private var initialized = false
    private var initialIntervalDisposable: Disposable? = null
    private var executeIntervalDisposable: Disposable? = null
    /**
     * Written on the polling threads and read on the next tick to find each jackpot's prior state;
     * the external one also supplies the fallback list when a poll returns nothing.
     */
    @Volatile private var previousExternalJackpots = empty()
    @Volatile private var previousSkywindJackpot = empty()
    private var currentLoginState: LoginState = LoginState.LoggedOut

    override fun onStart(loginState: LoginState) {
        currentLoginState = loginState

        if (!initialized) {
            initialized = true

            initialIntervalDisposable?.dispose()
            executeIntervalDisposable?.dispose()

            // Clearing the caches means the first poll finds no previous entries, so every start
            // amount comes from the 99% rule alone.
            previousExternalJackpots = empty()
            previousSkywindJackpot = empty()

            initialIntervalDisposable = getJackpots(INTERVAL_EXTERNAL_JACKPOT_SECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe { jackpots ->
                    subject.onNext(jackpots.list)
                    // The merged Jackpots carries the external source's execute interval; once one
                    // is present, the fixed 30-second poll is dropped and polling restarts at that
                    // interval.
                    if (jackpots.hasExecuteInterval) {
                        initialIntervalDisposable?.dispose()
                        fetchJackpots(jackpots.executeInterval)
                    }
                }
        }
    }

    private fun fetchJackpots(externalJackpotInterval: Long) {
        // Emits into the same subject as the initial poll, so subscribers keep one stream across
        // the interval change.
        executeIntervalDisposable = getJackpots(externalJackpotInterval).subscribe { jackpots: Jackpots -> subject.onNext(jackpots.list) }
    }

    override fun getJackpotObservable(): Observable<List<JackpotInfo>> {
        // RxBridge adapts the RxJava 1 subject to the RxJava 2 Observable this method returns.
        return RxBridge.create(subject.asObservable())
    }

    private fun getJackpots(externalJackpotInterval: Long): Observable<Jackpots> {
        // combineLatest emits only after both sources have emitted once, then on each new value
        // from either, pairing it with the other's latest; the external list comes first and only
        // its execute interval is kept.
        val jackpotsObservables = Observable.combineLatest(
            getExternalJackpotObservable(externalJackpotInterval),
            getSkywindJackpotObservable(),
            BiFunction<Jackpots, Jackpots, Jackpots> { externalJackpots, skywindJackpots ->
                Jackpots(externalJackpots.list + skywindJackpots.list, externalJackpots.executeInterval)
            }
        )

        // switchMap to a single just() passes each value through unchanged.
        return jackpotsObservables.switchMap { jackpots -> Observable.just(jackpots) }
    }

    /**
     * A blocking network call on the calling thread; its exceptions propagate to the callers,
     * which catch them.
     */
    private fun getJackpots(request: JackpotRequest): Jackpots {
        return request.execute()
    }

    private fun getExternalJackpotObservable(intervalSeconds: Long): Observable<Jackpots> {
        // Zero initial delay polls at once, then every intervalSeconds; Observable.interval runs
        // on RxJava's computation scheduler by default, so the blocking request inside map runs
        // there.
        return Observable.interval(0, intervalSeconds, TimeUnit.SECONDS)
            .map {
                val jackpotUrl = repository.licenseeEnvironmentConfig.jackpotUrl
                val jackpotEndPointUrl = multiDomain.processUrl(jackpotUrl)
                // Logged-out users get the licensee's default currency, others their balance
                // currency.
                val currencyId = if (currentLoginState == LoginState.LoggedOut) {
                    repository.configs.licenseeSettings.defaultCurrencyCode
                } else {
                    repository.userInfo.balanceInfo.currencyId
                }

                // A failure while building or running the request is logged and turned into an
                // empty result, so the interval keeps running instead of ending with an error.
                try {
                    val jackpotRequest = ExternalJackpotRequest(
                        gamesRepository,
                        repository,
                        okHttpClient,
                        currencyId,
                        jackpotEndPointUrl
                    )
                    getJackpots(jackpotRequest)
                } catch (e: Exception) {
                    Logger.e(e)
                    empty()
                }
            }
            .map { jackpots: Jackpots ->
                var _jackpots = jackpots
                // An empty result re-emits the previous entries, rebuilding each with its id,
                // values and seed amount and zeros for the remaining constructor arguments, and
                // keeps the previous execute interval.
                if (jackpots.list.isEmpty()) {
                    val cachedList = previousExternalJackpots.list
                    val fixedList = mutableListOf<JackpotInfo>()
                    for (cachedItem in cachedList) {
                        fixedList.add(
                            JackpotInfo(
                                cachedItem.jackpotId,
                                cachedItem.values,
                                cachedItem.seedAmount,
                                0.0,
                                0,
                                0
                            )
                        )
                    }

                    _jackpots = Jackpots(fixedList, previousExternalJackpots.executeInterval)
                }

                // Entries with no id match get a null previous entry and start from the 99% rule
                // alone.
                for (jackpotInfo in _jackpots.list) {
                    var previousJackpotInfo: JackpotInfo? = null
                    for (pJackpotInfo in previousExternalJackpots.list) {
                        if (jackpotInfo.jackpotId == pJackpotInfo.jackpotId) {
                            previousJackpotInfo = pJackpotInfo
                            break
                        }
                    }
                    recalculateStepValue(_jackpots.executeInterval, jackpotInfo, previousJackpotInfo)
                }


                // Stored after recalculation, so the next tick compares against the adjusted start
                // and step.
                previousExternalJackpots = _jackpots

                return@map _jackpots
            }
    }

    private fun getSkywindJackpotObservable(): Observable<Jackpots> {
        // As in the external poll, the currency is read again for every request, so a login-state
        // change passed to onStart takes effect on the next poll.
        fun currencyId() = if (currentLoginState == LoginState.LoggedOut) {
            repository.configs.licenseeSettings.defaultCurrencyCode
        } else {
            repository.userInfo.balanceInfo.currencyId
        }

        fun jackpotRequest() = SkywindJackpotRequest(
            gamesRepository,
            repository,
            okHttpClient,
            currencyId()
        )

        // Accessibility is checked once at subscription; when false the source emits one empty
        // list and completes, and combineLatest keeps pairing each external list with that empty
        // list.
        return Observable.fromCallable { jackpotRequest().isExternalUrlAccessible }
            .flatMap { isAvailable ->
                if (!isAvailable) return@flatMap Observable.just(empty())
                return@flatMap Observable.interval(0, INTERVAL_SKYWIND_JACKPOT_SECONDS, TimeUnit.SECONDS)
                    .map {
                        try {
                            // Unlike the external poll, a failure here yields an empty list with
                            // no cached fallback.
                            getJackpots(jackpotRequest())
                        } catch (e: Exception) {
                            Logger.e(e)
                            empty()
                        }
                    }
                    .map { jackpots: Jackpots ->
                        for (jackpotInfo in jackpots.list) {
                            val previousJackpotInfo = previousSkywindJackpot.list.firstOrNull { it.jackpotId == jackpotInfo.jackpotId }
                            recalculateStepValue(jackpots.executeInterval, jackpotInfo, previousJackpotInfo)
                        }
                        previousSkywindJackpot = jackpots
                        jackpots
                    }
            }
    }

    // Spreads the growth up to the new amount over the ticks until the next update
    internal fun recalculateStepValue(executeInterval: Long, jackpotInfo: JackpotInfo, previousJackpotInfo: JackpotInfo?) {
        // The extra 60,000 ms stretches the spread past the poll interval; with a 30-second
        // interval executeTime is 90,000 ms and one-second ticks give tickCount 90.
        val executeTime = TimeUnit.SECONDS.toMillis(executeInterval) + 60_000
        val tickTime = TimeUnit.SECONDS.toMillis(INTERVAL_JACKPOT_TICK_SECONDS)
        val tickCount = executeTime.toDouble() / tickTime.toDouble()
        if (jackpotInfo.step == 0.0) {
            val nextIncreaseValue = if (previousJackpotInfo != null) {
                // Where the previous entry's growth would have reached: its start plus its step
                // times its own tickCount field, which this method does not set, capped at the new
                // amount.
                min((previousJackpotInfo.previousJackpotAmount + previousJackpotInfo.step * previousJackpotInfo.tickCount).toLong(), jackpotInfo.jackpotAmount)
            } else {
                0L
            }
            // Example: new amount 10,000 and no previous entry give a start of max(9,900, 0) =
            // 9,900 and a step of 100 / 90 ≈ 1.11 per tick.
            jackpotInfo.previousJackpotAmount = max((jackpotInfo.jackpotAmount * 0.99).toLong(), nextIncreaseValue)
            jackpotInfo.step = (jackpotInfo.jackpotAmount - jackpotInfo.previousJackpotAmount) / tickCount
        } else {
            val nextIncreaseValue = if (previousJackpotInfo != null) {
                min((previousJackpotInfo.previousJackpotAmount + previousJackpotInfo.step * previousJackpotInfo.tickCount).toLong(), jackpotInfo.jackpotAmount)
            } else {
                0L
            }
            // As in the zero-step branch, this carried-over value is capped at the new amount, so
            // the step below never comes out negative.
            val safePreviousValue = max((jackpotInfo.jackpotAmount * 0.99).toLong(), nextIncreaseValue)
            // The start never falls below the seed amount, a null seed counting as 0, nor above
            // the new amount.
            jackpotInfo.previousJackpotAmount = min(max(safePreviousValue, jackpotInfo.seedAmount?.toLong() ?: 0L), jackpotInfo.jackpotAmount)
            // The step can only shrink in this branch: a current step of 2.0 with the example's
            // 9,900 start becomes min(2.0, 1.11) = 1.11.
            jackpotInfo.step = min(jackpotInfo.step, (jackpotInfo.jackpotAmount - jackpotInfo.previousJackpotAmount) / tickCount)
        }
    }

    companion object {
        /**
         * Both sources poll every 30 seconds until an execute interval replaces the external one;
         * the one-second tick sets how finely growth is divided.
         */
        private val INTERVAL_SKYWIND_JACKPOT_SECONDS = 30L
        private val INTERVAL_JACKPOT_TICK_SECONDS = 1L
        private val INTERVAL_EXTERNAL_JACKPOT_SECONDS = 30L
    }
}

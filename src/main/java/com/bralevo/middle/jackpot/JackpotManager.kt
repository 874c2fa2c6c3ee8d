package com.bralevo.middle.jackpot

import io.reactivex.Observable

/**
 * The lobby's jackpots: the latest list from every provider, re-emitted on each animation tick.
 */
interface JackpotManager {
    fun getJackpotObservable(): Observable<List<JackpotInfo>>

    /**
     * One jackpot. values are its pot amounts in minor units and jackpotAmount their sum. The
     * shown amount climbs from previousJackpotAmount by step on each of the tickCount ticks since
     * the value arrived.
     */
    class JackpotInfo(
        val jackpotId: String,
        val values: List<Long>,
        val seedAmount: Number?,
        var step: Double = 0.0,
        var tickCount: Int = 0,
        var previousJackpotAmount: Long = 0
    ) {
        // This is summed again on every read, and an empty values list gives 0.
        val jackpotAmount: Long
            get() = values.sum()

        // The product is truncated toward zero before it is added. For example, previous 1000,
        // step 2.5 and 3 ticks give 1000 + 7 = 1007.
        val currentAmount: Long
            get() = previousJackpotAmount + (step * tickCount).toLong()
    }

    /**
     * One poll's jackpots and the poll interval in seconds the server asks for (0 when it names
     * none).
     */
    class Jackpots(val list: List<JackpotInfo>, val executeInterval: Long) {
        /**
         * A negative interval counts as none, just as 0 does.
         */
        val hasExecuteInterval: Boolean
            get() = executeInterval > 0

        companion object {
            fun empty(): Jackpots = Jackpots(emptyList(), 0)
        }
    }
}

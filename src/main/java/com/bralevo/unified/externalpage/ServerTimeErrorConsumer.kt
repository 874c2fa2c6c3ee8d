/*
 * Logs a failed server time request with an enhanced RxJava stack trace and shows a server time of
 * 0.
 */
package com.bralevo.unified.externalpage

import com.akaita.java.rxjava2debug.RxJava2Debug
import com.bralevo.unified.utils.Logger

import io.reactivex.functions.Consumer

internal class ServerTimeErrorConsumer(private val view: ExternalPageContract.View) :Consumer<Throwable>{
    override fun accept(error: Throwable) {
        Logger.e(RxJava2Debug.getEnhancedStackTrace(error))
        view.showServerTime(0)
    }
}

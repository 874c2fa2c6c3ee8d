/*
 * Passes the received server time offset to the view.
 */
package com.bralevo.unified.externalpage

import io.reactivex.functions.Consumer

class ServerTimeSuccessConsumer(private val view: ExternalPageContract.View): Consumer<Long> {
    override fun accept(t: Long?) {
        view.showServerTime(t!!)
    }
}

/*
 * Forwards an alert button click's request id, button type and extras unchanged to a
 * GameContract.View when run as an Rx action.
 */
package com.bralevo.unified.multiple

import android.os.Bundle
import com.bralevo.unified.commons.game.GameContract
import rx.functions.Action1

internal class AlertButtonClickedAction<T>(
    private val requestId: Int,
    private val buttonType: Int,
    private val extras: Bundle?
) : Action1<GameContract.View> {
    override fun call(view: GameContract.View) {
        view.onAlertButtonClicked(requestId, buttonType, extras)
    }
}

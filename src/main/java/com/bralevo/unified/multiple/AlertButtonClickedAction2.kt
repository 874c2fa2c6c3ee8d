package com.bralevo.unified.multiple

import android.os.Bundle
import com.bralevo.unified.commons.game.GameContract
import rx.functions.Action1

/**
 * Same forwarding as AlertButtonClickedAction: passes the request id, button type and extras to
 * the view unchanged.
 */
internal class AlertButtonClickedAction2<T>(
    private val requestId: Int,
    private val buttonType: Int,
    private val extras: Bundle?
) : Action1<GameContract.View> {
    override fun call(view: GameContract.View) {
        view.onAlertButtonClicked(requestId, buttonType, extras)
    }
}

package com.bralevo.unified.header.subheader

import android.view.View

/**
 * A header row that shows the user's state: login and join while logged out, balance and deposit
 * while logged in.
 */
interface UserStateView {
    fun setShowBalancePopupListener(listener: View.OnClickListener)
    fun hideBalancePopupButtons()
    fun showBalancePopupButtons()
    fun makeInvisibleBalancePopupButtons()
    fun switchToShowBalancePopupButton()
    fun switchToCloseBalancePopupButton()
    fun setShowBalance(hideBalanceInLobby: Boolean)
    /**
     * HeaderFragment calls this when the header modes leave deposit out.
     */
    fun hideDepositButton()
    /**
     * The three button listeners are set by HeaderFragment right after the row is built.
     */
    fun setLoginButtonListener(listener: View.OnClickListener)
    fun setJoinNowButtonListener(listener: View.OnClickListener)
    fun setDepositButtonListener(listener: View.OnClickListener)
}

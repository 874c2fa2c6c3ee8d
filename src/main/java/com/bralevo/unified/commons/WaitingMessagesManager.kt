package com.bralevo.unified.commons

import android.app.Activity

/**
 * Shows the player's waiting messages, one at a time, in the resumed activity.
 */
interface WaitingMessagesManager {
    /**
     * Messages show only in the activity given here, between this call and onPause.
     */
    fun onResume(activity: Activity)
    fun onPause()
    fun onAlertDialogClosed()
    fun onBeforeLogout()

    /**
     * Told just before the user is logged out.
     */
    fun interface OnBeforeLogoutCallback {
        fun onBeforeLogout()
    }
}

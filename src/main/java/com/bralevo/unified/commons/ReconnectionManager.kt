package com.bralevo.unified.commons

import androidx.fragment.app.FragmentManager
import io.reactivex.Observable

/**
 * Watches the connection of the resumed screen and reconnects, or logs out, when it is lost.
 */
interface ReconnectionManager {
    /**
     * Paired with onPause. The listener given here hears the reconnection outcomes while this
     * screen is resumed.
     */
    fun onResume(fragmentManager: FragmentManager, reconnectionListener: ReconnectionListener)
    fun onPause()
    fun onReconnectionDialogButtonClicked(action: DialogAction)
    fun forceReconnect()
    fun observeConnection(): Observable<Boolean>

    interface ReconnectionListener {
        fun onReconnected()
        fun onFailedToReconnect()
        fun onReconnectionDialogClose()
    }

    /**
     * The buttons of the reconnection dialogs; Retrying stands for a retry in progress.
     */
    enum class DialogAction(val buttonId: Int) {
        /**
         * The button ids are distinct, so a pressed button maps back to one action.
         */
        Retry(101),
        Close(102),
        Retrying(103),
        Ok(104)
    }
}

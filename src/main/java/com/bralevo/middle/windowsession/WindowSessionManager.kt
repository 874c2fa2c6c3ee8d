package com.bralevo.middle.windowsession

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.bralevo.ums.gateway.authentication.messages.UMSGW_SubmitAdvancedDialogRequest
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.model.windowsession.WindowSessionNotification
import com.bralevo.unified.dialogs.alert.Alert
import com.google.gson.JsonObject

/**
 * Shows the server's window-session notices (pushed as player dialogs of the feature [FEATURE]; one
 * that comes while no lobby screen is in front waits for the next) one at a time and sends the
 * user's answer to the gateway through submit. A notice with an action is request
 * [REQUEST_ACTION] with Accept ([BUTTON_ACCEPT]) and Decline; one without is request
 * [REQUEST_INFO] with OK. The activity's alert dispatcher answers and takes the notice off the
 * queue.
 */
class WindowSessionManager(private val submit: (UMSGW_SubmitAdvancedDialogRequest) -> Unit) {
    /**
     * The head of the queue is the notice on screen; the rest wait for
     * removeCurrentNotificationFromQueue.
     */
    private val queue = ArrayDeque<WindowSessionNotification>()
    private var fragmentManager: FragmentManager? = null
    /**
     * These notices came while no lobby screen was in front, and they are kept in arrival order.
     */
    private val waiting = ArrayDeque<WindowSessionNotification>()
    private var front: FragmentManager? = null

    /** A lobby screen comes to the front: it shows the notices. */
    fun onResume(fragmentManager: FragmentManager) {
        front = fragmentManager
        // Waiting notices move to the queue in arrival order, all shown in this screen's fragment
        // manager.
        while (waiting.isNotEmpty()) onNotification(waiting.removeFirst(), fragmentManager)
    }

    fun onPause() {
        front = null
    }

    /**
     * A dialog the gateway pushed (its dialog info): those of the feature [FEATURE] are
     * window-session notices.
     */
    fun onPlayerDialog(info: JsonObject) {
        // A dialog without a feature, or of another feature, is left for other handlers.
        if (info.get("feature")?.asString != FEATURE) return
        // windowSessionId is required: without it this throws NullPointerException. manualClose
        // defaults to true when absent.
        val notice = WindowSessionNotification(info.get("windowSessionId").asString, info.get("actionId")?.asString,
                info.get("message")?.asString, info.get("manualClose")?.asBoolean ?: true)
        // While paused the notice is only stored; onResume moves it on.
        front?.let { onNotification(notice, it) } ?: waiting.addLast(notice)
    }

    /**
     * Queues a notice; it is shown in fragmentManager when no other notice is open.
     */
    fun onNotification(notification: WindowSessionNotification, fragmentManager: FragmentManager) {
        // The latest manager replaces the earlier one for every notice still queued.
        this.fragmentManager = fragmentManager
        queue.addLast(notification)
        // Only a notice that lands in an empty queue is shown at once; otherwise one is already
        // open.
        if (queue.size == 1) showCurrent()
    }

    /**
     * This only sends the answer; the notice stays at the head until
     * removeCurrentNotificationFromQueue.
     */
    fun acceptDialog(accepted: Boolean, notification: WindowSessionNotification) {
        submit(UMSGW_SubmitAdvancedDialogRequest().apply {
            windowSessionId = notification.windowSessionId
            actionId = notification.actionId
            buttonId = if (accepted) ANSWER_ACCEPT else ANSWER_DECLINE
        })
    }

    /**
     * Drops the open notice and shows the next one.
     */
    fun removeCurrentNotificationFromQueue() {
        // On an empty queue this does nothing, and showCurrent then finds nothing to show.
        queue.removeFirstOrNull()
        showCurrent()
    }

    private fun showCurrent() {
        val notification = queue.firstOrNull() ?: return
        val fm = fragmentManager ?: return
        val alert = Alert.builder()
                .message(notification.message)
                .extras(Bundle().apply { putParcelable(WindowSessionNotification.BUNDLE_KEY, notification) })
        // Only a notice with an actionId gets Accept and Decline; the rest get just OK.
        if (notification.actionId != null) {
            alert.requestId(REQUEST_ACTION)
                    .positiveButtonId(BUTTON_ACCEPT).positiveButton(I18N.get("LOBBY_POPUP_ACCEPT"))
                    .negativeButtonId(BUTTON_DECLINE).negativeButton(I18N.get("LOBBY_POPUP_DECLINE"))
        } else {
            alert.requestId(REQUEST_INFO).positiveButton(I18N.get("LOBBY_BUTTON_OK"))
        }
        alert.show(fm, TAG)
    }

    companion object {
        const val FEATURE = "windowSession"
        /**
         * The dispatcher tells the two kinds of notice apart by these request ids, and the answers
         * by these button ids.
         */
        const val REQUEST_ACTION = 3
        const val REQUEST_INFO = 46
        const val BUTTON_ACCEPT = 105
        const val BUTTON_DECLINE = 106
        const val ANSWER_ACCEPT = "accept"
        const val ANSWER_DECLINE = "decline"
        private const val TAG = "windowSessionNotification"
    }
}

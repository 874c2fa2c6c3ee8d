package com.bralevo.middle.realitycheck

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.bralevo.middle.data.Repository
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.dialogs.alert.Alert
import com.google.gson.JsonObject

/**
 * The regulator's reality check: the server's reminders of how long the user has played (pushed
 * as player dialogs of the feature [FEATURE]), shown in the lobby (when the licensee enables it)
 * as request [REQUEST_ID] with Continue
 * ([BUTTON_CONTINUE]) and Stop ([BUTTON_STOP]) and the reminder's id under [EXTRA_DIALOG_ID].
 * A reminder that arrives while no lobby screen is active waits for the next one. The answer goes
 * to the gateway through answer(dialogId, userInput).
 */
class RealityCheck(
        private val repository: Repository,
        private val answer: (dialogId: String, userInput: String) -> Unit
) {
    /**
     * Reminders not yet shown, oldest first; they wait here while no lobby screen is active.
     */
    private val pending = ArrayDeque<Pair<String, String?>>()
    private var activity: FragmentActivity? = null

    fun activate(activity: Activity) {
        val settings = repository.licenseeSettings
        // When either setting is off, no activity is kept, so reminders stay queued.
        if (settings.realityCheckEnabled && settings.isRealityCheckInLobbyEnabled) {
            // Any other Activity type leaves activity null, and reminders keep waiting.
            this.activity = activity as? FragmentActivity
            showPending()
        }
    }

    fun deactivate() {
        activity = null
    }

    /**
     * A dialog the gateway pushed (its dialog info): those of the feature [FEATURE] are the reality
     * check's reminders; the others aren't this class's.
     */
    fun onPlayerDialog(info: JsonObject) {
        if (info.get("feature")?.asString == FEATURE) {
            // The message is optional, but dialogId is read without a null check.
            onRealityCheck(info.get("dialogId").asString, info.get("message")?.asString)
        }
    }

    /**
     * A reminder from the server.
     */
    fun onRealityCheck(dialogId: String, message: String?) {
        // Queued first, so a reminder that can't be shown now is kept for the next activate.
        pending.addLast(dialogId to message)
        showPending()
    }

    fun realityCheckContinueClicked(dialogId: String) = answer(dialogId, ANSWER_CONTINUE)

    fun realityCheckStopClicked(dialogId: String) = answer(dialogId, ANSWER_STOP)

    private fun showPending() {
        // With no active lobby screen, the queue stays as it is.
        val fm = activity?.supportFragmentManager ?: return
        while (pending.isNotEmpty()) {
            // Removed before showing, so each reminder is shown once only.
            val (dialogId, message) = pending.removeFirst()
            Alert.builder()
                    .requestId(REQUEST_ID)
                    .message(message)
                    .positiveButtonId(BUTTON_CONTINUE).positiveButton(I18N.get("LOBBY_POPUP_CONTINUE"))
                    .negativeButtonId(BUTTON_STOP).negativeButton(I18N.get("LOBBY_POPUP_STOP"))
                    .extras(Bundle().apply { putString(EXTRA_DIALOG_ID, dialogId) })
                    .show(fm, dialogId)
        }
    }

    companion object {
        const val FEATURE = "realityCheck"
        const val REQUEST_ID = 21
        const val BUTTON_CONTINUE = 107
        const val BUTTON_STOP = 108
        const val EXTRA_DIALOG_ID = "dialogId"
        const val ANSWER_CONTINUE = "continue"
        const val ANSWER_STOP = "stop"
    }
}

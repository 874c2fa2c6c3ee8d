package com.bralevo.middle.engagement

import android.app.Activity
import android.app.AlertDialog
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.bralevo.unified.R
import com.bralevo.unified.commons.IMSEngagementMessagesListener
import com.bralevo.unified.commons.game.GameLauncher
import com.bralevo.unified.commons.webkit.ExternalPageNavigator
import com.bralevo.unified.commons.webkit.ExternalPageParams
import com.google.gson.JsonObject

/**
 * The server's engagement dialogs (pushed as player dialogs of the feature [FEATURE]): the message,
 * the image (a placeholder) and a button for each of the dialog data's buttons, shown on the lobby
 * screen in front when it can show a dialog (one that comes before waits for it). A button closes
 * the dialog and sends its input to the gateway as the dialog's answer; an actionable one then runs
 * its game for real or opens its URL as the lobby does.
 */
class EngagementDialogs(private val answer: (dialogId: String, userInput: String) -> Unit) {
    /**
     * Dialogs wait here, in arrival order, while no lobby is in front or it can't show a dialog.
     */
    private val waiting = ArrayDeque<JsonObject>()
    private var front: Activity? = null

    /** A lobby screen comes to the front: the waiting dialogs show if it can show them. */
    fun onResume(activity: Activity) {
        front = activity
        showWaiting()
    }

    fun onPause() {
        front = null
    }

    /** A dialog the gateway pushed (its dialog info): those of the feature [FEATURE] are this class's. */
    fun onPlayerDialog(info: JsonObject) {
        if (info.get("feature")?.asString != FEATURE) return
        waiting.addLast(info)
        showWaiting()
    }

    private fun showWaiting() {
        val activity = front ?: return
        // The front activity must implement IMSEngagementMessagesListener, or this cast throws.
        if (!(activity as IMSEngagementMessagesListener).canShowDialog()) return
        // All waiting dialogs are shown at once, stacked with the latest on top.
        while (waiting.isNotEmpty()) show(activity, waiting.removeFirst())
    }

    private fun show(activity: Activity, info: JsonObject) {
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        content.addView(ImageView(activity).apply { id = R.id.engagement_image; setImageResource(R.drawable.default_icon) })
        // Not cancelable, so a button is the only way to close the dialog and send an answer.
        val dialog = AlertDialog.Builder(activity).setMessage(info.get("message")?.asString).setView(content)
                .setCancelable(false).show()
        // The buttons are added after show(). A missing dialogData or buttons throws here, after
        // the dialog is already up.
        for (button in info.getAsJsonObject("dialogData").getAsJsonArray("buttons").map { it.asJsonObject }) {
            content.addView(Button(activity).apply {
                text = button.get("buttonText").asString
                setOnClickListener {
                    dialog.dismiss()
                    // The answer is sent before the action runs, so it goes out even if an
                    // action's cast throws.
                    answer(info.get("dialogId").asString, button.get("buttonInput").asString)
                    val action = button.getAsJsonObject("action")
                    // An action may carry a game code, a URL or both, and both run. The activity
                    // must implement GameLauncher or ExternalPageNavigator respectively.
                    action?.get("gameCode")?.let { (activity as GameLauncher).runGameForReal(it.asString, mapOf("{game_source}" to FEATURE)) }
                    action?.get("url")?.let { (activity as ExternalPageNavigator).openUrl(ExternalPageParams(it.asString), false) }
                }
            })
        }
    }

    companion object {
        const val FEATURE = "engagement"
    }
}

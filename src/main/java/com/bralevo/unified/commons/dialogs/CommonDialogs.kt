package com.bralevo.unified.commons.dialogs

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.bralevo.middle.features.velvetec.VelveTecException
import com.bralevo.middle.ratemyapp.RateMyAppController
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.R
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.dialogs.alert.Alert
import org.json.JSONObject

/**
 * The lobby's common dialogs. Each is a CommonDialogFragment under a tag, reporting its buttons to
 * the activity's AlertButtonListener. bonusAnswerSender takes a bonus dialog's id and the
 * player's answer to the gateway.
 */
class CommonDialogs(private val bonusAnswerSender: (dialogId: String, userInput: String) -> Unit) {

    fun builder(): Builder = Builder()

    /**
     * True for a fragment of any kind under the tag, not only a CommonDialogFragment. An activity
     * that is not a FragmentActivity always gives false.
     */
    fun isDialogShown(activity: Activity, tag: String): Boolean =
            (activity as? FragmentActivity)?.supportFragmentManager?.findFragmentByTag(tag) != null

    /**
     * Only a CommonDialogFragment under the tag is dismissed; nothing happens when there is none.
     * Allowing state loss lets this run after the activity has saved its state.
     */
    fun dismissDialog(fragmentManager: FragmentManager, tag: String) {
        (fragmentManager.findFragmentByTag(tag) as? CommonDialogFragment)?.dismissAllowingStateLoss()
    }

    /**
     * Shows the toaster's message (the "message" of its JSON) as a toast.
     */
    fun showToasterMessageDialog(activity: Activity, toasterJson: String) {
        // optString gives "" when "message" is absent, so an empty toast shows. Text that is not
        // JSON throws JSONException.
        val message = JSONObject(toasterJson).optString("message")
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    /**
     * A bonus offer (request 12) with Accept and Decline. The answer goes to the gateway for the
     * dialog id in extras[EXTRA_DIALOG_ID]; the button then reaches the activity as usual.
     */
    fun showBonusMessageAcceptableDialog(activity: Activity, tag: String, message: String?, extras: Bundle) {
        // Throws ClassCastException for an activity that is not a FragmentActivity.
        val fragmentActivity = activity as FragmentActivity
        // A new listener under the same key replaces the old one, so only the latest call's
        // listener answers. It is registered before the dialog shows, and the activity's lifecycle
        // owns it.
        fragmentActivity.supportFragmentManager.setFragmentResultListener(BONUS_ANSWER, fragmentActivity) { _, result ->
            val dialogId = result.getBundle(CommonDialogFragment.ARG_EXTRAS)?.getString(EXTRA_DIALOG_ID)
            // A result whose extras carry no dialog id sends nothing to the gateway.
            if (dialogId != null) {
                // Every button other than Accept is sent as a decline.
                bonusAnswerSender(dialogId, if (result.getInt(CommonDialogFragment.RESULT_BUTTON) == BUTTON_ACCEPT) ANSWER_ACCEPT else ANSWER_DECLINE)
            }
        }
        builder().message(message)
                .requestId(REQUEST_BONUS)
                .extras(extras)
                .tag(tag)
                .button(BUTTON_ACCEPT, activity.getString(R.string.dialog_accept))
                .button(BUTTON_DECLINE, activity.getString(R.string.dialog_decline))
                .resultKey(BONUS_ANSWER)
                .show(activity)
    }

    /**
     * VelveTecHelper's location dialog: the message (a failed check's errors), or else a note that
     * the location is checked. Continue runs the helper's check: its success settles the helper's
     * pending dialog with true, its failure shows this dialog again with the errors. Close settles
     * it with false.
     */
    fun showLocationProgressDialog(message: String, activity: Activity) {
        val fragmentActivity = activity as FragmentActivity
        // Assumes the application is a LobbyApplication; any other class throws here.
        val helper = (activity.application as LobbyApplication).middleLayer.velveTecHelper
        // Same key as the previous location dialog, so each call replaces the listener.
        fragmentActivity.supportFragmentManager.setFragmentResultListener(LOCATION_ANSWER, fragmentActivity) { _, result ->
            if (result.getInt(CommonDialogFragment.RESULT_BUTTON) == BUTTON_OK) {
                helper.check().subscribe({ helper.setDialogResult(true) }, { error ->
                    helper.showLocationProgressDialog((error as? VelveTecException)?.let { helper.transformErrorListToMessage(it.errors) }
                            ?: error.message ?: "")
                })
            } else {
                helper.setDialogResult(false)
            }
        }
        // An empty message shows the checking note instead.
        builder().message(message.ifEmpty { I18N.get("LOBBY_VELVETEC_ALERT_LOCATION_CHECK") })
                .requestId(REQUEST_LOCATION)
                .tag(TAG_LOCATION)
                .button(BUTTON_OK, I18N.get("LOBBY_POPUP_CONTINUE"))
                .button(BUTTON_DECLINE, I18N.get("LOBBY_POPUP_CLOSE"))
                .resultKey(LOCATION_ANSWER)
                .show(activity)
    }

    /**
     * Asks whether the user is of age (request 47): No (108) closes the app; Yes (107) records the
     * answer and the activity shows the privacy notice.
     */
    fun showAgeCheck(activity: Activity) {
        builder().message(I18N.get("LOBBY_POPUP_AGE_CHECK_MESSAGE"))
                .requestId(REQUEST_AGE_CHECK)
                .tag(TAG_AGE_CHECK)
                .button(BUTTON_POSITIVE, I18N.get("LOBBY_POPUP_YES"))
                .button(BUTTON_LEAVE, I18N.get("LOBBY_POPUP_NO"))
                .show(activity)
    }

    /**
     * The privacy notice (request 52) with one OK button; the activity records its acceptance.
     */
    fun showGDPR(activity: Activity) {
        builder().message(I18N.get("LOBBY_POPUP_GDPR_MESSAGE"))
                .requestId(REQUEST_GDPR)
                .tag(TAG_GDPR)
                .button(BUTTON_OK, I18N.get("LOBBY_POPUP_OK"))
                .show(activity)
    }

    /**
     * The invitation to share the app (request 50): Share (107) makes the activity share it. The
     * dialog's image URL goes in its extras under EXTRA_IMAGE_URL.
     */
    fun showShareDialog(activity: Activity, imageUrl: String) {
        builder().message(I18N.get("LOBBY_POPUP_SHARE_MESSAGE"))
                .requestId(REQUEST_SHARE)
                .tag(TAG_SHARE)
                .extras(Bundle().apply { putString(EXTRA_IMAGE_URL, imageUrl) })
                .button(BUTTON_POSITIVE, I18N.get("LOBBY_POPUP_SHARE"))
                .button(BUTTON_DECLINE, I18N.get("LOBBY_POPUP_CANCEL"))
                .show(activity)
    }

    /**
     * Asks before a game is launched over the open games (request 29); Continue (107) launches it.
     * The extras ("gameID", "realMode") come back with the answer.
     */
    fun showLaunchGameConfirmationMessage(activity: Activity, extras: Bundle) {
        // Shown without a tag, so isDialogShown and dismissDialog cannot find it.
        builder().message(activity.getString(R.string.multiple_games_launch_new))
                .requestId(REQUEST_LAUNCH_GAME_CONFIRMATION)
                .extras(extras)
                .button(BUTTON_POSITIVE, I18N.get("LOBBY_POPUP_CONTINUE"))
                .button(BUTTON_DECLINE, I18N.get("LOBBY_POPUP_CANCEL"))
                .show(activity)
    }

    /**
     * A message with one OK button, reported as requestId with the extras.
     */
    fun showMessageDialog(activity: FragmentActivity, tag: String, requestId: Int, message: String?, extras: Bundle?) {
        // No buttons are added, so the dialog gets its single OK button.
        builder().message(message)
                .requestId(requestId)
                .extras(extras)
                .tag(tag)
                .show(activity)
    }

    /**
     * Asks the user to rate the app (request 57); Rate (107) makes the activity's
     * RateMyAppController open the store page.
     */
    fun showRateMyAppDialog(fragmentManager: FragmentManager) {
        builder().message(I18N.get("LOBBY_POPUP_RATE_APP_MESSAGE"))
                .requestId(RateMyAppController.REQUEST_ID)
                .tag(TAG_RATE_APP)
                .button(RateMyAppController.BUTTON_RATE, I18N.get("LOBBY_POPUP_RATE_APP"))
                .button(BUTTON_DECLINE, I18N.get("LOBBY_POPUP_LATER"))
                .show(fragmentManager)
    }

    /**
     * The Slovak regulation's notice: the warnings that gambling is forbidden under 18 and that
     * it can lead to addiction, each when asked for, with an OK button.
     */
    fun showSlovakianRegulationPopup(fragmentManager: FragmentManager, cancelable: Boolean, showAgeWarning: Boolean,
                                     showAddictionWarning: Boolean) {
        // listOfNotNull drops the warnings not asked for, and the main message always comes first.
        // With both flags on, three texts are joined with "<br><br>".
        val lines = listOfNotNull(I18N.get("LOBBY_SK_REGULATION_MESSAGE"),
                I18N.get("LOBBY_SK_REGULATION_AGE_WARNING").takeIf { showAgeWarning },
                I18N.get("LOBBY_SK_REGULATION_ADDICTION_WARNING").takeIf { showAddictionWarning })
        // isCancelable is set on what show returns, after it is shown.
        Alert.builder()
                .message(lines.joinToString("<br><br>"))
                .positiveButton(I18N.get("LOBBY_POPUP_OK"))
                .show(fragmentManager, TAG_SLOVAKIAN_REGULATION)
                .isCancelable = cancelable
    }

    /**
     * builder() makes a new Builder for each dialog. show hands this Builder's Bundle to the
     * fragment, so do not reuse one.
     */
    class Builder {
        private val args = Bundle()
        private val buttonIds = ArrayList<Int>()
        private val buttonTexts = ArrayList<String>()
        private var tag: String? = null

        fun message(message: String?) = apply { args.putString(CommonDialogFragment.ARG_MESSAGE, message) }
        fun requestId(requestId: Int) = apply { args.putInt(CommonDialogFragment.ARG_REQUEST_ID, requestId) }
        fun html(html: Boolean) = apply { args.putBoolean(CommonDialogFragment.ARG_HTML, html) }
        fun extras(extras: Bundle?) = apply { args.putBundle(CommonDialogFragment.ARG_EXTRAS, extras) }
        fun tag(tag: String?) = apply { this.tag = tag }
        fun resultKey(key: String) = apply { args.putString(CommonDialogFragment.ARG_RESULT_KEY, key) }

        /**
         * Adds a button reported as buttonId; without buttons the dialog has one OK button.
         */
        fun button(buttonId: Int, text: String) = apply {
            buttonIds.add(buttonId)
            buttonTexts.add(text)
        }

        /**
         * Throws ClassCastException for an activity that is not a FragmentActivity.
         */
        fun show(activity: Activity) = show((activity as FragmentActivity).supportFragmentManager)

        fun show(fragmentManager: FragmentManager) {
            // The button lists are written only here, so buttons may be added in any order with
            // the other calls.
            args.putIntegerArrayList(CommonDialogFragment.ARG_BUTTON_IDS, buttonIds)
            args.putStringArrayList(CommonDialogFragment.ARG_BUTTON_TEXTS, buttonTexts)
            val fragment = CommonDialogFragment()
            fragment.arguments = args
            // Not cancelable, so back or a tap outside does not close it; only a button does.
            fragment.isCancelable = false
            fragment.show(fragmentManager, tag)
        }
    }

    /**
     * The activity matches answers against these request ids, button ids and tags, so change them
     * together with its checks. BUTTON_POSITIVE and BUTTON_LEAVE are shared by several dialogs,
     * and the request id tells the dialogs apart.
     */
    companion object {
        const val EXTRA_DIALOG_ID = "dialogId"
        const val REQUEST_BONUS = 12
        const val BUTTON_OK = 100
        const val BUTTON_ACCEPT = 110
        const val BUTTON_DECLINE = 111
        const val ANSWER_ACCEPT = "accept"
        const val ANSWER_DECLINE = "decline"
        private const val BONUS_ANSWER = "bonusAnswer"
        const val REQUEST_LOCATION = 31
        const val TAG_LOCATION = "locationProgress"
        private const val LOCATION_ANSWER = "locationAnswer"
        const val REQUEST_AGE_CHECK = 47
        const val BUTTON_LEAVE = 108
        const val TAG_AGE_CHECK = "ageCheck"
        const val REQUEST_GDPR = 52
        const val TAG_GDPR = "gdpr"
        const val REQUEST_SHARE = 50
        const val BUTTON_POSITIVE = 107
        const val TAG_SHARE = "DialogShare"
        const val EXTRA_IMAGE_URL = "imageUrl"
        const val REQUEST_LAUNCH_GAME_CONFIRMATION = 29
        const val TAG_RATE_APP = "RateMyApp"
        const val TAG_SLOVAKIAN_REGULATION = "SlovakianRegulation"
    }
}

package com.bralevo.unified.externalpage

import com.bralevo.unified.R
import com.bralevo.unified.commons.localization.I18N
import org.json.JSONObject
import rx.functions.Action0
import rx.functions.Action1

/** The page's URL could not be had for want of a connection: close or retry. */
class NoConnectionAction(private val view: ExternalPageContract.View) : Action0 {
    /**
     * Mode 1: close or retry. The message is empty when the view has no activity.
     */
    override fun call() {
        view.showRetryDialog(view.activity?.getString(R.string.no_connection_message) ?: "", 1)
    }
}

/** The brand names no URL for the page: a dialog whose OK closes it. */
class UrlNotAvailableAction(private val view: ExternalPageContract.View) : Action0 {
    override fun call() {
        // Mode 4: the dialog has a single OK, and OK closes it.
        view.showRetryDialog(I18N.get("LOBBY_EXTERNAL_PAGE_CANT_OPEN_PAGE"), 4)
    }
}

/**
 * Hands the Facebook registration's result to the page, which asked for it with
 * "checkFbLoginStatus": the JSON of the result, or null when it failed.
 */
class JsFacebookSuccessAction(private val view: ExternalPageContract.View) : Action1<String?> {
    override fun call(json: String?) {
        // The JSON is placed into the script as it stands, so it must be valid JavaScript. A
        // failure sends the literal null.
        view.evaluateJavascript(String.format(JS_CALLBACK, json ?: "null"))
    }

    companion object {
        /**
         * The call is guarded, so a page that defines no fbLoginStatusResult ignores it.
         */
        const val JS_CALLBACK = "javascript:window.fbLoginStatusResult && window.fbLoginStatusResult(%s);"

        /** The result as the page reads it. */
        fun toJson(userName: String, token: String): String =
                JSONObject().put("status", "success").put("username", userName).put("token", token).toString()
    }
}

/** The answer of a Facebook registration the page started. */
class FacebookRegCallBack(
        val onSuccess: (Any?, String?) -> Unit,
        val onError: (Exception) -> Unit
)

package com.bralevo.middle.ratemyapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Answers the rate-the-app dialog (request [REQUEST_ID]): Rate ([BUTTON_RATE]) opens the app's
 * store page; any other button closes the dialog only.
 */
class RateMyAppController(private val context: Context) {

    fun onAlertButtonClicked(requestId: Int, buttonType: Int, extras: Bundle?) {
        // Both ids must match, because other dialogs also use button id 107, such as the reality
        // check's Continue.
        if (requestId == REQUEST_ID && buttonType == BUTTON_RATE) {
            // NEW_TASK is needed when context is not an Activity, such as the application context.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + context.packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    companion object {
        const val REQUEST_ID = 57
        const val BUTTON_RATE = 107
        const val STORE_URL = "https://play.google.com/store/apps/details?id="
    }
}

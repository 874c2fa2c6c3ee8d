package com.bralevo.unified.dialogs.alert

import android.os.Bundle
import androidx.fragment.app.FragmentManager

/**
 * Builds an alert: a title, a message or a page loaded from a content URL, and up to two buttons.
 * Its button reaches the AlertButtonListener (the fragment that showed it, else the activity) as
 * requestId, the button's id and the extras.
 */
class Alert private constructor() {
    /**
     * Every setter writes here, and show hands this same Bundle to the fragment.
     */
    private val args = Bundle()

    /**
     * When unset, the request id reads as 0.
     */
    fun requestId(requestId: Int) = apply { args.putInt(AlertDialogFragmentSupport.ARG_REQUEST_ID, requestId) }

    fun title(title: String?) = apply { args.putString(AlertDialogFragmentSupport.ARG_TITLE, title) }

    fun message(message: String?) = apply { args.putString(AlertDialogFragmentSupport.ARG_MESSAGE, message) }

    /**
     * A page shown in place of the message; links tapped in it go to the AlertUrlListener.
     */
    fun contentUrl(url: String?) = apply { args.putString(AlertDialogFragmentSupport.ARG_CONTENT_URL, url) }

    fun positiveButton(text: String?) = apply { args.putString(AlertDialogFragmentSupport.ARG_POSITIVE, text) }

    /**
     * A negative button on its own drops the default OK, leaving the alert with only this button.
     */
    fun negativeButton(text: String?) = apply { args.putString(AlertDialogFragmentSupport.ARG_NEGATIVE, text) }

    fun positiveButtonId(id: Int) = apply { args.putInt(AlertDialogFragmentSupport.ARG_POSITIVE_ID, id) }

    fun negativeButtonId(id: Int) = apply { args.putInt(AlertDialogFragmentSupport.ARG_NEGATIVE_ID, id) }

    fun extras(extras: Bundle?) = apply { args.putBundle(AlertDialogFragmentSupport.ARG_EXTRAS, extras) }

    fun show(fragmentManager: FragmentManager, tag: String?): AlertDialogFragmentSupport {
        val fragment = AlertDialogFragmentSupport()
        fragment.arguments = args
        // show commits a fragment transaction that runs later, so the returned fragment is not yet
        // attached.
        fragment.show(fragmentManager, tag)
        return fragment
    }

    companion object {
        /**
         * Without ids the positive button reports 0 and the negative one 1.
         */
        const val DEFAULT_POSITIVE_ID = 0
        const val DEFAULT_NEGATIVE_ID = 1

        @JvmStatic
        fun builder() = Alert()
    }
}

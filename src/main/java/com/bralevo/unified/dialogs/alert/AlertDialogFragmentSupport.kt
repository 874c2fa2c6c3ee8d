package com.bralevo.unified.dialogs.alert

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.DialogFragment
import com.bralevo.unified.commons.dialogs.AlertButtonListener
import com.bralevo.unified.commons.dialogs.AlertUrlListener
import com.bralevo.unified.commons.localization.I18N

/**
 * The dialog an [Alert] shows. An alert without buttons gets an OK button.
 */
class AlertDialogFragmentSupport : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val requestId = args.getInt(ARG_REQUEST_ID)
        val builder = AlertDialog.Builder(requireContext()).setTitle(args.getString(ARG_TITLE))
        val contentUrl = args.getString(ARG_CONTENT_URL)
        // A content URL takes precedence over the message, which is then not shown.
        if (contentUrl != null) {
            val webView = WebView(requireContext())
            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // Every link opened in the page goes to the listener, and none loads in place.
                    urlListener()?.onAlertUrlClicked(requestId, request.url.toString())
                    return true
                }
            }
            webView.loadUrl(contentUrl)
            builder.setView(webView)
        } else {
            // The message is read as HTML; a missing message shows as empty.
            builder.setMessage(Html.fromHtml(args.getString(ARG_MESSAGE).orEmpty(), Html.FROM_HTML_MODE_LEGACY))
        }
        val positive = args.getString(ARG_POSITIVE)
        val negative = args.getString(ARG_NEGATIVE)
        // The positive button shows when it is set, or when no button is set at all; a negative
        // button alone gives one button.
        if (positive != null || negative == null) {
            // The OK text is used only when the alert has no buttons.
            builder.setPositiveButton(positive ?: I18N.get("LOBBY_BUTTON_OK")) { _, _ ->
                onButton(args.getInt(ARG_POSITIVE_ID, Alert.DEFAULT_POSITIVE_ID))
            }
        }
        if (negative != null) {
            builder.setNegativeButton(negative) { _, _ -> onButton(args.getInt(ARG_NEGATIVE_ID, Alert.DEFAULT_NEGATIVE_ID)) }
        }
        return builder.create()
    }

    private fun onButton(buttonId: Int) {
        val args = requireArguments()
        // The listener is looked up at click time, not held, so it is still found after the dialog
        // is recreated. The parent fragment comes first, then the activity; with neither, the
        // click goes nowhere.
        val listener = parentFragment as? AlertButtonListener ?: activity as? AlertButtonListener
        listener?.onAlertButtonClicked(args.getInt(ARG_REQUEST_ID), buttonId, args.getBundle(ARG_EXTRAS))
    }

    private fun urlListener(): AlertUrlListener? = parentFragment as? AlertUrlListener ?: activity as? AlertUrlListener

    companion object {
        const val ARG_REQUEST_ID = "requestId"
        const val ARG_TITLE = "title"
        const val ARG_MESSAGE = "message"
        const val ARG_CONTENT_URL = "contentUrl"
        const val ARG_POSITIVE = "positive"
        const val ARG_NEGATIVE = "negative"
        const val ARG_POSITIVE_ID = "positiveId"
        const val ARG_NEGATIVE_ID = "negativeId"
        const val ARG_EXTRAS = "extras"
    }
}

package com.bralevo.unified.commons.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Html
import androidx.fragment.app.DialogFragment
import com.bralevo.unified.R

/**
 * A message with up to three buttons. A pressed button closes the dialog at once, is posted as a fragment
 * result when a result key is set, and is reported to the activity when it is an
 * AlertButtonListener.
 */
class CommonDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // A missing message shows as empty.
        val message = args.getString(ARG_MESSAGE) ?: ""
        val builder = AlertDialog.Builder(requireContext())
                .setMessage(if (args.getBoolean(ARG_HTML)) Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) else message)
        // Ids and texts are paired by index, so there must be at least as many texts as ids.
        val ids = args.getIntegerArrayList(ARG_BUTTON_IDS).orEmpty()
        val texts = args.getStringArrayList(ARG_BUTTON_TEXTS).orEmpty()
        // With no buttons given, a single OK button reports BUTTON_OK.
        if (ids.isEmpty()) {
            builder.setPositiveButton(R.string.dialog_ok) { _, _ -> onButton(CommonDialogs.BUTTON_OK) }
        }
        // The first button becomes positive, the second negative and the rest neutral. An alert
        // has one neutral slot, so with four or more buttons the last one wins.
        ids.forEachIndexed { index, id ->
            when (index) {
                0 -> builder.setPositiveButton(texts[index]) { _, _ -> onButton(id) }
                1 -> builder.setNegativeButton(texts[index]) { _, _ -> onButton(id) }
                else -> builder.setNeutralButton(texts[index]) { _, _ -> onButton(id) }
            }
        }
        return builder.create()
    }

    private fun onButton(buttonId: Int) {
        val args = requireArguments()
        // Removed before the activity hears of the button, so a next dialog it posts finds this
        // one gone.
        dismissAllowingStateLoss()
        args.getString(ARG_RESULT_KEY)?.let { key ->
            parentFragmentManager.setFragmentResult(key, Bundle().apply {
                putInt(RESULT_BUTTON, buttonId)
                // The extras travel with the result and are null when none were given.
                putBundle(ARG_EXTRAS, args.getBundle(ARG_EXTRAS))
            })
        }
        (activity as? AlertButtonListener)?.onAlertButtonClicked(args.getInt(ARG_REQUEST_ID), buttonId, args.getBundle(ARG_EXTRAS))
    }

    companion object {
        const val ARG_MESSAGE = "message"
        const val ARG_REQUEST_ID = "requestId"
        const val ARG_HTML = "html"
        const val ARG_EXTRAS = "extras"
        const val ARG_BUTTON_IDS = "buttonIds"
        const val ARG_BUTTON_TEXTS = "buttonTexts"
        const val ARG_RESULT_KEY = "resultKey"
        const val RESULT_BUTTON = "button"
    }
}

package com.bralevo.unified.dialogs.brokengame

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.os.Bundle
import com.bralevo.unified.commons.localization.I18N

/**
 * Lists the games with an unfinished round, which the user has to finish before playing others.
 */
@Suppress("DEPRECATION")
class BrokenGameDialog : DialogFragment() {

    /**
     * The argument holds localization keys, translated here. A missing list shows an empty list
     * under the title.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val games = arguments.getStringArrayList(ARG_GAMES).orEmpty()
        return AlertDialog.Builder(activity)
                .setTitle(I18N.get("LOBBY_BROKEN_GAMES_MESSAGE"))
                .setItems(games.map { I18N.get(it) }.toTypedArray(), null)
                .setPositiveButton(I18N.get("LOBBY_POPUP_OK"), null)
                .create()
    }

    companion object {
        const val TAG = "BrokenGameDialog"
        /**
         * Bundle key for the list of games. It is always set by show().
         */
        private const val ARG_GAMES = "games"

        @JvmStatic
        fun show(fragmentManager: FragmentManager, games: List<String>, cancelable: Boolean) {
            BrokenGameDialog().apply {
                // putStringArrayList needs an ArrayList, so any List is copied into one.
                arguments = Bundle().apply { putStringArrayList(ARG_GAMES, ArrayList(games)) }
                isCancelable = cancelable
            }.show(fragmentManager, TAG)
        }
    }
}

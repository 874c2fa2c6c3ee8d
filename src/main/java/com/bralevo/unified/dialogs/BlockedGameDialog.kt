package com.bralevo.unified.dialogs

import androidx.fragment.app.FragmentManager
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.dialogs.alert.Alert

/**
 * Tells the user that the game they chose is blocked for their account.
 */
object BlockedGameDialog {
    const val TAG = "BlockedGameDialog"

    @JvmStatic
    fun showDialog(fragmentManager: FragmentManager) {
        // No request id or button id is set, so an AlertButtonListener gets request 0, button 0
        // and no extras.
        Alert.builder()
                .message(I18N.get("LOBBY_BLOCKED_GAMES_MESSAGE"))
                .positiveButton(I18N.get("LOBBY_POPUP_OK"))
                .show(fragmentManager, TAG)
    }
}

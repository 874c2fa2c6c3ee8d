package com.bralevo.unified.game.download

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.model.GameInfo
import com.bralevo.unified.dialogs.alert.Alert

/**
 * The game-download error alert (request 102 in BaseActivity): its continue-download button and
 * the extra that carries the game.
 */
object GameDownloadErrorHelper {
    /**
     * The id the alert reports when Retry is pressed.
     */
    const val BUTTON_ID_CONTINUE_DOWNLOAD = 107
    /**
     * The extra that carries the game back with the alert's result, so Retry knows which game to
     * take up again.
     */
    const val GAME_INFO = "game_info"
    /**
     * The request id that identifies this alert's result in the activity.
     */
    const val REQUEST_ID = 102

    /** A game's download or update failed: Retry takes it up again, Close leaves it. */
    fun showError(activity: FragmentActivity, gameInfo: GameInfo) {
        Alert.builder()
                .requestId(REQUEST_ID)
                .message(I18N.get("LOBBY_GAME_DOWNLOAD_ERROR"))
                .positiveButtonId(BUTTON_ID_CONTINUE_DOWNLOAD).positiveButton(I18N.get("LOBBY_POPUP_RETRY"))
                .negativeButton(I18N.get("LOBBY_POPUP_CLOSE"))
                .extras(Bundle().apply { putParcelable(GAME_INFO, gameInfo) })
                .show(activity.supportFragmentManager, "gameDownloadError")
    }
}

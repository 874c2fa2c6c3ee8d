package com.bralevo.unified.commons

import android.content.Context

/**
 * What the game screens keep between runs: each game's window session id and the player's
 * choice not to be asked again on leaving a game.
 */
class GamePreferences(context: Context) {
    private val preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun saveWindowSessionId(gameId: String, windowSessionId: String) {
        // One key per game, the prefix followed by the id, e.g. "window_session_id_42". apply()
        // writes in the background, and the value can be read back at once.
        preferences.edit().putString(WINDOW_SESSION_ID + gameId, windowSessionId).apply()
    }

    fun removeWindowSessionId(gameId: String) {
        preferences.edit().remove(WINDOW_SESSION_ID + gameId).apply()
    }

    /**
     * False while nothing has been stored under the key.
     */
    fun getNotShowExitDialogAgain(): Boolean = preferences.getBoolean(NOT_SHOW_EXIT_DIALOG_AGAIN, false)

    private companion object {
        const val NAME = "game_preferences"
        const val WINDOW_SESSION_ID = "window_session_id_"
        const val NOT_SHOW_EXIT_DIALOG_AGAIN = "not_show_exit_dialog_again"
    }
}

package com.bralevo.unified.game.download

/**
 * The game-download error alert (request 102 in BaseActivity): its continue-download button and
 * the extra that carries the game.
 */
object GameDownloadErrorHelper {
    const val BUTTON_ID_CONTINUE_DOWNLOAD = 107
    const val GAME_INFO = "game_info"
}

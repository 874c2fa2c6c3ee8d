package com.bralevo.unified.login.autologin

/**
 * The extras of an auto-login: what to do once it succeeds.
 */
object AutoLoginExtras {
    /** The game to start. */
    const val GAME_INFO = "gameInfo"
    /** Opens the cashier. */
    const val OPEN_CASHIER = "openCashier"
    /** The page to open. */
    const val REDIRECT_URL = "redirectUrl"
    /** The login follows a registration. */
    const val TRACK_REGISTRATION = "trackRegistration"
    /** A map of extra tokens sent with the login. */
    const val CUSTOM_TOKENS = "customTokens"
}

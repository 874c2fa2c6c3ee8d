package com.bralevo.middle.userservice

import com.bralevo.unified.commons.model.LoginCredentials

/**
 * One step of a login flow: its state, a text (error message, or the terms page URL for
 * ShowTermsAndConditions) and, on LoggedIn, the broken games and the credentials.
 */
class LoginEvent(
        val loginState: LoginState,
        data: String? = null,
        val brokenGames: BrokenGamesInfo? = null,
        val credentials: LoginCredentials? = null
) {
    /**
     * A null text becomes "", so readers never need a null check.
     */
    val data: String = data ?: ""

    /**
     * This overload is for events that carry no text, such as LoggedIn.
     */
    constructor(loginState: LoginState, brokenGames: BrokenGamesInfo?, credentials: LoginCredentials?) :
            this(loginState, null, brokenGames, credentials)

    /**
     * brokenGames and credentials are left out, so logging an event never prints credentials.
     */
    override fun toString(): String = "LoginEvent($loginState, $data)"
}

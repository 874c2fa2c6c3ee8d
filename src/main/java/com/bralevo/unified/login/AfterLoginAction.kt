package com.bralevo.unified.login

import com.bralevo.unified.commons.model.GameInfo
import java.io.Serializable

/**
 * What the app does once the user has logged in from a login screen.
 */
sealed class AfterLoginAction : Serializable

/** Nothing more than the login. */
object None : AfterLoginAction() {
    private fun readResolve(): Any = None
}

/** The game the user wanted to play before logging in starts, for real. */
class RunGameAfterLogin(val gameId: String) : AfterLoginAction()

/** The page the user wanted to open before logging in opens. */
class OpenUrlAfterLogin(val url: String) : AfterLoginAction()

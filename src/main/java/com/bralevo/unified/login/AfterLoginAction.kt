package com.bralevo.unified.login

import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.model.GameInfo
import com.bralevo.unified.commons.webkit.ExternalPageNavigator
import com.bralevo.unified.commons.webkit.ExternalPageParams
import java.io.Serializable

/**
 * What the app does once the user has logged in from a login screen.
 */
sealed class AfterLoginAction : Serializable

/** Nothing more than the login. */
object None : AfterLoginAction() {
    /**
     * Keeps None a single instance after a Serializable round trip through fragment arguments or
     * saved state, so equality checks on it still hold.
     */
    private fun readResolve(): Any = None
}

/** The game the user wanted to play before logging in starts, for real. */
class RunGameAfterLogin(val gameId: String) : AfterLoginAction()

/** The page the user wanted to open before logging in opens. */
class OpenUrlAfterLogin(val url: String) : AfterLoginAction()

/**
 * Runs the game or opens the page the action names, through the login screen's navigator; false
 * when the action asks for nothing more than the login.
 */
fun AfterLoginAction?.runOn(navigator: BaseLoginContract.Navigator): Boolean = when (this) {
    is RunGameAfterLogin -> true.also { navigator.runGame(LaunchGameParams(gameId, isReal = true)) }
    is OpenUrlAfterLogin -> true.also { (navigator as? ExternalPageNavigator)?.openUrl(ExternalPageParams(url), false) }
    else -> false
}

package com.bralevo.unified.login

import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.model.GameInfo

/**
 * The screens of the login flow and where they lead.
 */
interface BaseLoginContract {

    /**
     * Implemented by the activity hosting the login screens; the fragments reach it by casting
     * their activity.
     */
    interface Navigator {
        fun closeLoginScreen(skipReturnToMainScreen: Boolean)
        fun closeForgotPasswordScreen()
        fun closeChangePasswordScreen()
        fun showChangePasswordScreen(gameInfo: GameInfo?)
        fun showForgotPasswordScreen(gameInfo: GameInfo?, userName: String?)
        fun showRegistration(gameInfo: GameInfo?)
        fun onFingerprintError()
        fun goToMainScreen()
        fun showDeposit()
        fun runGame(params: LaunchGameParams)
    }
}

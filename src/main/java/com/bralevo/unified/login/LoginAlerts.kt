package com.bralevo.unified.login

import androidx.fragment.app.Fragment
import com.bralevo.middle.userservice.LoginEvent
import com.bralevo.middle.userservice.LoginState
import com.bralevo.middle.userservice.UserService
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.dialogs.alert.Alert

/**
 * Shows over the login screen what a login event asks of the user: the terms to accept (request
 * [termsRequestId]: Accept or Decline) or why the login failed (request [errorRequestId]).
 */
fun Fragment.showLoginAlert(event: LoginEvent, termsRequestId: Int, errorRequestId: Int) {
    // Any other state, LoggedIn and LoggedOut among them, shows nothing; callers handle those.
    when (event.loginState) {
        // event.data is the terms page's URL here; for errors it is the message text.
        LoginState.ShowTermsAndConditions -> Alert.builder()
                .requestId(termsRequestId)
                .title(I18N.get("LOBBY_TEXT_TERMS_AND_CONDITIONS"))
                .contentUrl(event.data)
                .positiveButton(I18N.get("LOBBY_POPUP_ACCEPT"))
                .negativeButton(I18N.get("LOBBY_POPUP_DECLINE"))
                .show(childFragmentManager, null)
        // Self-exclusion shows like any error: its text and a single OK.
        LoginState.Error, LoginState.GamStopSelfExcluded -> Alert.builder()
                .requestId(errorRequestId)
                .message(event.data)
                .positiveButton(I18N.get("LOBBY_BUTTON_OK"))
                .show(childFragmentManager, null)
        else -> {}
    }
}

/** The terms alert's answer: Accept goes on with the login, Decline leaves the player logged out. */
fun UserService.answerTerms(buttonType: Int) =
        if (buttonType == Alert.DEFAULT_POSITIVE_ID) acceptTermsAndConditions() else forceLogout()

package com.bralevo.middle.userservice

/**
 * Where a login flow stands, as the user service publishes it in a LoginEvent.
 */
enum class LoginState {
    /**
     * The declaration order fixes each ordinal, so new states go at the end if ordinals are
     * stored.
     */
    Loading,
    LoggedIn,
    LoggedOut,
    Error,
    ShowTermsAndConditions,
    ForceUpdate,
    GamStopSelfExcluded,
    NeedToResetPassword,
    ForgotPasswordSuccessResponse
}

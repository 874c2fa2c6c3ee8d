package com.bralevo.middle.userservice.login

import com.bralevo.middle.userservice.pas.messages.VelvetecResponseMessage
import com.bralevo.unified.commons.model.LoginCredentials
import io.reactivex.Completable
import io.reactivex.Single

/**
 * The player login service (PAS): its session, the tokens it hands out for the other systems,
 * and the password and terms calls.
 */
interface UserAuthService {
    /**
     * In Pas each read of a token property builds a new Single, and each subscription makes its
     * own call.
     */
    val sessionTokenCasinoAuth: Single<String>
    val liveToken: Single<String>
    val sessionTokenLive2: Single<String>
    val htmlTempToken: Single<String>
    val cashierTempToken: Single<String>
    val webChatTempToken: Single<String>
    val popToken: Single<String>
    /**
     * This is empty until a login succeeds and again after logout.
     */
    val flowId: String

    /**
     * An empty tempToken or externalToken counts as none.
     */
    fun login(userName: String, password: String?, tempToken: String?, externalToken: String?, blackBox: String?): Completable
    fun getAuthTokens(credentials: LoginCredentials): Completable
    fun setLoginWithCookies(loginWithCookies: Boolean)
    fun acceptTermsAndConditions(): Completable
    fun forgotPassword(userName: String, dateOfBirth: String, email: String): Completable
    fun changePassword(userName: String, oldPassword: String, newPassword: String): Completable
    fun logout(): Completable
    /**
     * Unlike the other calls, this returns the reply itself, so it runs and blocks on the caller's
     * thread.
     */
    fun sendValidateLocation(longitude: Double?, latitude: Double?, errorCode: Int?, transactionId: String?, geoPacket: String?): VelvetecResponseMessage
}

package com.bralevo.middle.ums

import com.bralevo.middle.model.user.LastLoginInfo
import com.bralevo.middle.userservice.SessionToken
import com.bralevo.middle.userservice.login.TermsAndConditionsException
import com.bralevo.ums.client.authentication.proxy.api.IAuthenticationService
import com.bralevo.ums.common.types.authentication.response.TermsAndCondsNotificationInfo
import com.bralevo.ums.gateway.authentication.messages.UMSGW_LoginErrorResponse
import com.bralevo.ums.gateway.authentication.messages.UMSGW_LoginResponse
import com.bralevo.unified.commons.model.LoginCredentials
import com.bralevo.unified.network.NCNetworkManager
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.functions.Function
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Callable

/**
 * Sends a login-like request and gives the session token of the reply. A reply that asks for the
 * terms to be accepted fails with TermsAndConditionsException; an error reply fails with its
 * description. The previous login time goes to the service's lastLoginObservable.
 */
private fun loginRequest(ums: UmsService?, networkManager: NCNetworkManager, emitter: SingleEmitter<SessionToken>,
                         send: (IAuthenticationService) -> Unit) {
    // Without a connection the request fails at once with UmsNoConnectionException, and nothing is
    // sent.
    if (!networkManager.hasConnection()) {
        emitter.onError(UmsNoConnectionException())
        return
    }
    // setDisposable ties the network call to the subscriber, so disposing the Single also disposes
    // the call.
    emitter.setDisposable(networkManager.apiCall(UMSGW_LoginResponse::class.java, UMSGW_LoginErrorResponse::class.java) {
        send(it.getServiceImplementation(IAuthenticationService::class.java))
    }.subscribe({ response ->
        val info = response.data
        val validation = info.validationInfo
        // A terms notice is checked before the token is read. Such a reply gives no token and
        // publishes no last-login time. The login finishes only through
        // AcceptTermsAndConditionsSubscribe.
        if (validation is TermsAndCondsNotificationInfo) {
            emitter.onError(TermsAndConditionsException(validation.tcVersionUrl, validation.termVersionReference))
        } else {
            // ums is null only for the terms acceptance, so that reply publishes no last-login
            // time.
            ums?.lastLoginObservable?.onNext(LastLoginInfo(info.previousLoginTime))
            emitter.onSuccess(SessionToken(info.sessionToken))
        }
    }, emitter::onError))
}

/**
 * Every login request sends the user name through the credential policy. Passwords and tokens are
 * sent as given.
 */
private fun UmsService.convert(userName: String): String =
        credentialPolicy.convertUsername(userName, repository.licenseeEnvironmentConfig)

internal class LoginWithPasswordSubscribe(private val ums: UmsService, private val networkManager: NCNetworkManager,
                                          private val userName: String, private val password: String) : SingleOnSubscribe<SessionToken> {
    override fun subscribe(emitter: SingleEmitter<SessionToken>) =
            loginRequest(ums, networkManager, emitter) { it.login(ums.convert(userName), password) }
}

internal class LoginWithTempTokenSubscribe(private val ums: UmsService, private val networkManager: NCNetworkManager,
                                           private val userName: String, private val token: String) : SingleOnSubscribe<SessionToken> {
    override fun subscribe(emitter: SingleEmitter<SessionToken>) =
            loginRequest(ums, networkManager, emitter) { it.loginWithTempToken(ums.convert(userName), token) }
}

internal class LoginByExternalTokenSubscribe(private val ums: UmsService, private val networkManager: NCNetworkManager,
                                             private val userName: String, private val externalToken: String) : SingleOnSubscribe<SessionToken> {
    override fun subscribe(emitter: SingleEmitter<SessionToken>) =
            loginRequest(ums, networkManager, emitter) { it.loginByExternalToken(ums.convert(userName), externalToken) }
}

/**
 * Accepts the terms version the last login reply asked for, which finishes that login.
 */
internal class AcceptTermsAndConditionsSubscribe(private val networkManager: NCNetworkManager,
                                                 private val versionReference: String) : SingleOnSubscribe<SessionToken> {
    /**
     * No UmsService is passed, so this reply never publishes a last-login time.
     */
    override fun subscribe(emitter: SingleEmitter<SessionToken>) =
            loginRequest(null, networkManager, emitter) { it.acceptTermsAndConditions(versionReference) }
}

/**
 * Keeps the session token in the credentials, with the device time of the login.
 */
internal class SaveSessionTokenFunction(private val credentials: LoginCredentials) : Function<SessionToken, CompletableSource> {
    override fun apply(sessionToken: SessionToken): CompletableSource = Completable.fromAction {
        credentials.umsToken = sessionToken.token
        // Locale.UK keeps the digits Western whatever the device locale is. The time zone is the
        // device's default.
        credentials.loginTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(Date())
    }
}

/**
 * Asks for the casino temp token of the session and keeps it in the credentials as the auth token.
 */
internal class GetAuthTokenCallable(private val ums: UmsService, private val credentials: LoginCredentials) : Callable<CompletableSource> {
    /**
     * The token is stored only on success, and an error leaves umsAuthToken unchanged.
     * ignoreElement drops the value, so callers only wait for it.
     */
    override fun call(): CompletableSource =
            ums.getLoginTempToken(credentials).doOnSuccess { credentials.umsAuthToken = it }.ignoreElement()
}

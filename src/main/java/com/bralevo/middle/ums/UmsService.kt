/*
 * Wraps the UMS and game gateway requests of one network manager in RxJava types: logins, logout,
 * temporary SSO tokens, server time, player info, waiting and bonus messages, username recovery
 * and push registration. Many requests follow one order: check that a manager exists and is
 * connected, register handlers for the success and error reply classes, then send the request, so
 * a handler is already listening when the reply arrives. Where that check fails, the stream ends
 * with UmsNoConnectionException. Each login variant obtains a SessionToken and passes it, with the
 * caller's credentials, to SaveSessionTokenFunction. Temporary tokens all go through getTempToken,
 * and server time replies are parsed with one shared format and turned into offsets against the
 * device clock.
 */
package com.bralevo.middle.ums

import android.text.TextUtils

import com.bralevo.casino.client.game.proxy.api.IGameService
import com.bralevo.casino.gateway.authentication.messages.AcceptDialogRequest
import com.bralevo.casino.gateway.game.messages.BonusDetailResponse
import com.bralevo.casino.gateway.game.messages.ExtendedGameAdvisorResponse
import com.bralevo.casino.gateway.game.messages.WaitingMessagesErrorResponse
import com.bralevo.casino.gateway.game.messages.WaitingMessagesResponse
import com.bralevo.casino.gateway.game.messages.common.ServerTimeRequest
import com.bralevo.casino.gateway.game.messages.common.ServerTimeResponse
import com.bralevo.core.client.api.IEventHandler
import com.bralevo.middle.data.Repository
import com.bralevo.middle.model.gameadvisor.GameAdvisorData
import com.bralevo.middle.model.user.LastLoginInfo
import com.bralevo.middle.network.Network
import com.bralevo.middle.settings.Settings
import com.bralevo.middle.ums.message.GetPlayerInfoErrorResponse
import com.bralevo.middle.ums.message.GetPlayerInfoResponse
import com.bralevo.middle.ums.message.LiveServerTimeRequestMessage
import com.bralevo.middle.ums.message.data.GetPlayerInfoData
import com.bralevo.middle.userservice.CredentialPolicy
import com.bralevo.middle.userservice.SessionToken
import com.bralevo.middle.userservice.pas.messages.Actions
import com.bralevo.system.gateway.security.authentication.messages.ServerTimeResponse as ServerTimeResponse_internal
import com.bralevo.ums.client.authentication.proxy.api.IAuthenticationService
import com.bralevo.ums.client.sso.proxy.api.ISSOService
import com.bralevo.ums.common.types.authentication.response.GetPlayerLoginInfoInfo
import com.bralevo.ums.common.types.authentication.response.RegisterPushApplicationInfo
import com.bralevo.ums.gateway.authentication.messages.UMSGW_ForgotUsernameErrorResponse
import com.bralevo.ums.gateway.authentication.messages.UMSGW_ForgotUsernameResponse
import com.bralevo.ums.gateway.authentication.messages.UMSGW_GetPlayerLoginInfoErrorResponse
import com.bralevo.ums.gateway.authentication.messages.UMSGW_GetPlayerLoginInfoResponse
import com.bralevo.ums.gateway.authentication.messages.UMSGW_LogoutErrorResponse
import com.bralevo.ums.gateway.authentication.messages.UMSGW_LogoutResponse
import com.bralevo.ums.gateway.authentication.messages.UMSGW_RegisterPushApplicationErrorResponse
import com.bralevo.ums.gateway.authentication.messages.UMSGW_RegisterPushApplicationResponse
import com.bralevo.ums.gateway.sso.messages.UMSGW_GetTemporaryAuthenticationTokenErrorResponse
import com.bralevo.ums.gateway.sso.messages.UMSGW_GetTemporaryAuthenticationTokenResponse
import com.bralevo.unified.commons.model.LoginCredentials
import com.bralevo.unified.commons.model.message.Message
import com.bralevo.unified.commons.model.message.WaitingMessageType
import com.bralevo.unified.network.NCNetworkManager
import com.bralevo.unified.utils.Logger

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UmsService (

    internal val network: Network,

    internal val repository: Repository,

    private val settings: Settings

) {

    /**
     * Milliseconds by which the device clock is ahead of the server, written only by
     * serverTimeOffset on success; it stays 0 until one such request succeeds. For example, a
     * device at 12:00:02.500 and a server at 12:00:00.000 give 2500, and a device that is behind
     * gives a negative value.
     */
    var serverTimeOffsetValue: Long = 0

    /**
     * Used by getTempToken to convert the login name, together with the licensee environment
     * config, before it is sent to the SSO service.
     */
    internal val credentialPolicy: CredentialPolicy = CredentialPolicy()

    /**
     * Exposed through observeLastLogin; as a PublishSubject it holds no value, so a subscriber
     * sees only values emitted after it subscribes.
     */
    val lastLoginObservable: PublishSubject<LastLoginInfo> = PublishSubject.create()

    /**
     * Also a PublishSubject, so messages emitted before someone subscribes are lost for that
     * subscriber.
     */
    val pasLoginMessagesObservable: PublishSubject<Actions.PlayerActionShowMessage> = PublishSubject.create()

    /**
     * The logout response body is dropped, so callers see only completion or the error, including
     * UmsNoConnectionException when there is no manager.
     */
    fun logout(): Completable {
        return logoutSingle(network.networkManager)
                .toCompletable()
    }

    /**
     * The defer reads the network manager and builds the login Single at subscription time, not
     * when this method is called, so each subscription sends a new login request.
     */
    fun loginWithPassword(credentials: LoginCredentials): Completable {
        return Completable.defer {
            saveSessionTokenData(credentials, loginWithPassword(network.getNetworkManager(), credentials.loginName, credentials.password))
        }
    }

    /**
     * The credentials are not part of the request; they are used only when the returned session
     * token is saved.
     */
    fun acceptTermsAndConditions(credentials: LoginCredentials, versionReference: String): Completable {
        return Completable.defer {
            saveSessionTokenData(credentials,
                    acceptTermsAndConditions(network.getNetworkManager(), versionReference))
        }
    }

    fun loginWithTempToken(credentials: LoginCredentials): Completable {
        return Completable.defer {
            saveSessionTokenData(credentials, loginWithTempToken(network.getNetworkManager(), credentials.loginName, credentials.umsAuthToken))
        }
    }

    fun loginByExternalToken(credentials: LoginCredentials, externalToken: String): Completable {
        return Completable.defer {
            saveSessionTokenData(credentials, loginByExternalToken(network.getNetworkManager(), credentials.loginName, externalToken))
        }
    }

    /**
     * The returned Completable ends only after the save Completable built from the token
     * completes, and a failed login Single reaches the subscriber as the same error.
     */
    private fun saveSessionTokenData(credentials: LoginCredentials, getSessionToken: Single<SessionToken>): Completable {
        return getSessionToken.flatMapCompletable(SaveSessionTokenFunction(credentials))
    }

    /**
     * A new GetAuthTokenCallable is built for each subscription, and it receives this service and
     * the credentials.
     */
    fun getAuthToken(credentials: LoginCredentials): Completable {
        return Completable.defer(GetAuthTokenCallable(this, credentials))
    }

    /**
     * Because of the defer, a missing "Casino" token info becomes an error on the Single rather
     * than an exception thrown to the caller.
     */
    fun getNonIdToken(credentials: LoginCredentials): Single<String> {
        return Single.defer { getNonIdTempToken(credentials) }
    }

    /**
     * Unlike getNonIdToken this is not deferred, so a missing "Casino" token info throws
     * NullPointerException at call time, and the request is bound to the network manager that
     * getTempToken sees at that moment.
     */
    internal fun getLoginTempToken(credential: LoginCredentials): Single<String> {
        val tokenInfo = repository.licenseeEnvironmentConfig.getTokenInfo("Casino")!!
        return getTempToken(
                tokenInfo.systemId,
                tokenInfo.serviceType,
                credential.umsToken,
                repository.licenseeEnvironmentConfig.getCasinoName(),
                credential.loginName,
                WITH_GAMES
        )
    }

    /**
     * Same request as getLoginTempToken, but the system id is sent as null.
     */
    private fun getNonIdTempToken(credential: LoginCredentials): Single<String> {
        val tokenInfo = repository.licenseeEnvironmentConfig.getTokenInfo("Casino")!!
        return getTempToken(
                null,
                tokenInfo.serviceType,
                credential.umsToken,
                repository.licenseeEnvironmentConfig.getCasinoName(),
                credential.loginName,
                WITH_GAMES
        )
    }

    /**
     * As a getter, this reads the config and the stored credentials again on each access, so it
     * uses whatever login the repository holds at that time.
     */
    val cashierTempToken: Single<String> get() {
        val tokenInfo = repository.licenseeEnvironmentConfig.getTokenInfo(CASHIER_SYSTEM_TYPE)!!
        return getTempToken(
                tokenInfo.systemId,
                tokenInfo.serviceType,
                repository.userInfo.loginCredentials.umsToken,
                repository.licenseeEnvironmentConfig.getCasinoName(),
                repository.userInfo.loginCredentials.loginName,
                WITH_GAMES
        )
    }

    /**
     * Token info comes from the network configuration rather than the licensee config, and the
     * service type is always GAME_PLAY_SYSTEM_TYPE rather than the one stored in the token info.
     */
    val live2Token: Single<String> get() {
        val tokenInfo = network.networkConfiguration.getTokenInfo("Live")!!
        return getTempToken(
                tokenInfo.systemId,
                GAME_PLAY_SYSTEM_TYPE,
                repository.userInfo.loginCredentials.umsToken,
                repository.licenseeEnvironmentConfig.casinoName,
                repository.userInfo.loginCredentials.loginName,
                WITH_GAMES
        )
    }

    /**
     * Both reply classes get a handler because the server time reply may arrive as either type;
     * each handler clears only the handlers for its own class, on the first reply.
     */
    val liveServerTime: Single<Date> get() = Single.create { subscriber ->
        network.networkManager?.takeIf { it.hasConnection() }?.apply {
            registerEventHandler(
                    IEventHandler<ServerTimeResponse> { responseMessage ->
                        clearMessageHandlers(ServerTimeResponse::class.java)
                        // A parse failure is reported through onError and yields null, so the also
                        // block below does not emit a second result.
                        try {
                            TIME_FORMAT.parse(responseMessage.serverTimeInfo.time)
                        } catch (e: Exception) {
                            if (!subscriber.isDisposed) {
                                subscriber.onError(e)
                            }
                            null
                        }?.also { time ->
                            if (!subscriber.isDisposed) {
                                subscriber.onSuccess(time)
                            }
                        }
                    },
                    ServerTimeResponse::class.java
            )
            registerEventHandler(
                    IEventHandler<ServerTimeResponse_internal> { responseMessage ->
                        clearMessageHandlers(ServerTimeResponse_internal::class.java)
                        try {
                            TIME_FORMAT.parse(responseMessage.serverTimeInfo.time)
                        } catch (e: Exception) {
                            if (!subscriber.isDisposed) {
                                subscriber.onError(e)
                            }
                            null
                        }?.also { time ->
                            if (!subscriber.isDisposed) {
                                subscriber.onSuccess(time)
                            }
                        }
                    },
                    ServerTimeResponse_internal::class.java
            )
            // The request is written only after both handlers are registered, so a fast reply
            // cannot arrive before anyone listens.
            connector.write(LiveServerTimeRequestMessage())
        } ?: run {
            // Reached when the manager is null or has no connection; the isDisposed check skips
            // emitting to a subscriber that has already gone.
            if (!subscriber.isDisposed) {
                subscriber.onError(UmsNoConnectionException())
            }
        }
    }

    /**
     * Local time minus server time, so a positive result means the device is ahead; the request
     * runs on the io scheduler and the result is delivered on the main thread after the field is
     * updated.
     */
    val serverTimeOffset: Single<Long> get() =
            liveServerTime
                    .map { time ->
                        -time.time + Date().time
                    }
                    .doOnSuccess {
                        serverTimeOffsetValue = it
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    val serverTimeLoginOffset: Single<Long> get() =
            liveServerTime
                    .map { serverTime ->
                        var loginTime = repository.userInfo.loginCredentials.loginTime
                        if (TextUtils.isEmpty(loginTime)) {
                            if (TextUtils.isEmpty(settings.loginTimer)) {
                                throw IllegalArgumentException("Login time should not be empty")
                            } else {
                                loginTime = settings.loginTimer
                            }
                        }
                        // The zero starting values only satisfy definite assignment, since a
                        // ParseException is rethrown before they could be used.
                        var time = 0L
                        var gameTime = 0L
                        try {
                            time = TIME_FORMAT.parse(loginTime).time
                            gameTime = serverTime.time
                        } catch (e: ParseException) {
                            Logger.e(e)
                            throw e
                        }
                        // A login time that can't be parsed fails the offset. The absolute
                        // value hides which clock is ahead. For example, a login at 10:00:00 and a
                        // server time of 10:30:00 give 1800000 ms.
                        Math.abs(time - gameTime)
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

    /**
     * Like liveServerTime, but it sends the plain ServerTimeRequest and listens only for the
     * standard ServerTimeResponse.
     */
    private fun getServerTime(): Single<Date> = Single.create { subscriber ->
        network.networkManager?.takeIf { it.hasConnection() }?.apply {
            registerEventHandler(
                    IEventHandler<ServerTimeResponse> { timeResponseMessage ->
                        clearMessageHandlers(ServerTimeResponse::class.java)
                        try {
                            TIME_FORMAT.parse(timeResponseMessage.serverTimeInfo.time)
                        } catch (e: Exception) {
                            if (!subscriber.isDisposed) {
                                subscriber.onError(e)
                            }
                            null
                        }?.also { time ->
                            if (!subscriber.isDisposed) {
                                subscriber.onSuccess(time)
                            }
                        }
                    },
                    ServerTimeResponse::class.java
            )
            connector.write(ServerTimeRequest())
        } ?: run {
            if (!subscriber.isDisposed) {
                subscriber.onError(UmsNoConnectionException())
            }
        }
    }

    /**
     * The apply block returns the manager even after the blank token branch, so the elvis below
     * fires only for a null or disconnected manager, and the blank token case sends no request.
     */
    fun getGameAdvisorData(gameId: String?): Single<GameAdvisorData> = Single.create { subscriber ->
        network.networkManager
                ?.takeIf { it.hasConnection() }
                ?.apply {
                    // A blank token means no logged in session, so this fails with
                    // UmsNotAuthorizedException before any handler is registered.
                    if (repository.userInfo.loginCredentials.umsToken.isBlank()) {
                        subscriber.onError(UmsNotAuthorizedException())
                        return@apply
                    }
                    val serviceImplementation = getServiceImplementation(IGameService::class.java)
                    registerEventHandler(
                            GameAdvisorHandler(this, subscriber),
                            ExtendedGameAdvisorResponse::class.java
                    )
                    // The reply goes to the GameAdvisorHandler registered above, which also
                    // receives the manager and the subscriber.
                    serviceImplementation.extendedGameAdvisor(repository.userInfo.loginCredentials.umsToken, 0, gameId)
                }
                ?: subscriber.onError(UmsNoConnectionException())
    }

    /**
     * An empty vararg means all WaitingMessageType values are requested; the wire names are sent
     * in the order the types were given.
     */
    fun getWaitingMessages(vararg messageTypes: WaitingMessageType): Single<List<Message>> = Single.create { subscriber ->
        var types: Array<out WaitingMessageType> = messageTypes
        // The manager is used without a null check here, unlike restoreUsername and
        // registerPushApplication.
        with(network.networkManager) {
            if (!hasConnection()) {
                if (!subscriber.isDisposed) {
                    subscriber.onError(UmsNoConnectionException())
                }
            } else {
                // Success and error handlers are both registered before the request so either
                // reply finishes the Single.
                registerEventHandler(WaitingMessagesHandler(this, subscriber), WaitingMessagesResponse::class.java)
                registerEventHandler(WaitingMessagesErrorHandler(this, subscriber), WaitingMessagesErrorResponse::class.java)
                if (types.isEmpty()) {
                    types = WaitingMessageType.values()
                }
                getServiceImplementation(IGameService::class.java).getWaitingMessages(List(types.size) {
                    types[it].wireName
                })
            }
        }
    }

    /**
     * The write runs on the io scheduler and the Disposable from subscribe is not kept, so callers
     * cannot wait for or cancel it; the result goes only to the success and failure consumers,
     * which get the dialog id and the input.
     */
    fun sendBonusMessageResponse(dialogId: String, userInput: String) {
        Completable.fromAction {
            val acceptRequest: AcceptDialogRequest = AcceptDialogRequest()
            acceptRequest.dialogID = dialogId
            acceptRequest.userInput = userInput
            network.networkManager.connector.write(acceptRequest)
        }.subscribeOn(Schedulers.io())
                .subscribe(
                        SendBonusMessageSuccess(dialogId, userInput),
                        SendBonusMessageFailure(dialogId, userInput)
                )
    }

    fun requestBonusDetails(remoteBonusId: String): Single<BonusDetailResponse> =
            Single.create(RequestBonusDetailsSubscribe(this, remoteBonusId))

    /**
     * Returns a new request each time, exactly as getPlayerInfo does.
     */
    fun updatePlayerInfo() = getPlayerInfo()

    /**
     * apiCall pairs the success and error reply classes with the call that sends the request; the
     * result is mapped to GetPlayerInfoData, requested on io and delivered on the main thread.
     */
    fun getPlayerInfo(): Single<GetPlayerInfoData> {
        return network.networkManager.apiCall(
                GetPlayerInfoResponse::class.java,
                GetPlayerInfoErrorResponse::class.java,
                PlayerInfoCall
        )
                .map(PlayerInfoMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The block below yields false for a null manager, so a missing manager and a dropped
     * connection both end with UmsNoConnectionException.
     */
    fun restoreUsername(dateOfBirth: String?, email: String?): Completable = Completable.create { subscriber ->
        with(network.networkManager) {
            if (this != null) {
                hasConnection()
            } else {
                false
            }
        }.also {
            if (it) {
                network.networkManager.also {
                    it.registerEventHandler(ForgotUsernameHandler(it, subscriber), UMSGW_ForgotUsernameResponse::class.java)
                    it.registerEventHandler(ForgotUsernameErrorHandler(it, subscriber), UMSGW_ForgotUsernameErrorResponse::class.java)
                    // The casino name comes from the network configuration, not from the licensee
                    // config used for temporary tokens.
                    it.getServiceImplementation(IAuthenticationService::class.java).forgotUsername(dateOfBirth, email, network.networkConfiguration.casinoName)
                }
            } else {
                subscriber.onError(UmsNoConnectionException())
            }
        }
    }

    /**
     * No schedulers are applied, so the request runs, and the result arrives, on threads chosen by
     * the subscriber and apiCall.
     */
    fun getPlayerLoginInfo(): Single<GetPlayerLoginInfoInfo> {
        return network.networkManager.apiCall(
                UMSGW_GetPlayerLoginInfoResponse::class.java,
                UMSGW_GetPlayerLoginInfoErrorResponse::class.java,
                PlayerLoginInfoCall
        ).map(PlayerLoginInfoMapper)
    }

    private fun loginWithTempToken(networkManager: NCNetworkManager, userName: String, token: String): Single<SessionToken> =
            Single.create(LoginWithTempTokenSubscribe(this, networkManager, userName, token))

    private fun loginByExternalToken(networkManager: NCNetworkManager, userName: String, externalToken: String): Single<SessionToken> =
            Single.create(LoginByExternalTokenSubscribe(this, networkManager, userName, externalToken))

    private fun loginWithPassword(networkManager: NCNetworkManager, userName: String, password: String): Single<SessionToken> =
            Single.create(LoginWithPasswordSubscribe(this, networkManager, userName, password))

    private fun acceptTermsAndConditions(networkManager: NCNetworkManager, versionReference: String): Single<SessionToken> =
        Single.create(AcceptTermsAndConditionsSubscribe(networkManager, versionReference))

    /**
     * A null manager turns into an error Single rather than an exception.
     */
    private fun logoutSingle(networkManager: NCNetworkManager?): Single<UMSGW_LogoutResponse> =
            networkManager
                    ?.apiCall(
                            UMSGW_LogoutResponse::class.java,
                            UMSGW_LogoutErrorResponse::class.java,
                            LogoutSingleCall()
                    )
                    ?: Single.error(UmsNoConnectionException())

    /**
     * Each caller passes WITH_GAMES as realMode; a null or disconnected manager turns into
     * UmsNoConnectionException, and the reply is mapped to the token string by TempTokenMapper.
     */
    private fun getTempToken(systemId: String?, serviceType: String?, sessionToken: String, casinoName: String, userName: String, realMode: Int): Single<String> {
        return (network.networkManager?.takeIf { it.hasConnection() }?.apiCall(
                UMSGW_GetTemporaryAuthenticationTokenResponse::class.java,
                UMSGW_GetTemporaryAuthenticationTokenErrorResponse::class.java
        ) { networkManager ->
            val serviceImplementation = networkManager.getServiceImplementation(ISSOService::class.java)
            // The system id string is converted with toLong, so a null id is sent as null; the
            // user name is sent after conversion by credentialPolicy.
            serviceImplementation.PASAPI_GetTemporaryAuthenticationToken(
                    systemId?.toLong(),
                    serviceType,
                    sessionToken,
                    casinoName,
                    credentialPolicy.convertUsername(userName, repository.licenseeEnvironmentConfig),
                    realMode
            )
        }?.map(TempTokenMapper)
        ?: Single.error(UmsNoConnectionException()))
    }

    fun observeLastLogin(): Observable<LastLoginInfo> = lastLoginObservable

    /**
     * The platform is always sent as "android" with 0 as the last argument, and the handlers are
     * registered before the request, in the same order as restoreUsername.
     */
    fun registerPushApplication(application: String, deviceId: String, pushId: String): Single<RegisterPushApplicationInfo> = Single.create { emitter ->
        with(network.networkManager) {
            if (this != null) {
                hasConnection()
            } else {
                false
            }
        }.also { isConnected ->
            if (isConnected) {
                network.networkManager.also {
                    it.registerEventHandler(RegisterPushApplicationHandler(it, emitter), UMSGW_RegisterPushApplicationResponse::class.java)
                    it.registerEventHandler(RegisterPushApplicationErrorHandler(it, emitter), UMSGW_RegisterPushApplicationErrorResponse::class.java)
                    it.getServiceImplementation(IAuthenticationService::class.java)
                            .registerPushApplication(application, deviceId, pushId, "android", 0)
                }
            } else {
                if (!emitter.isDisposed) {
                    emitter.onError(UmsNoConnectionException())
                }
            }
        }
    }

    companion object {

        private const val MESSAGE_INDEX = 1

        private const val WITH_GAMES = 1

        /**
         * One shared instance parses replies from both server time getters and login times, in the
         * device's default time zone, so both sides of an offset use the same zone.
         */
        private val TIME_FORMAT: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)

        /**
         * Sent as the service type of every live2Token request.
         */
        private const val GAME_PLAY_SYSTEM_TYPE = "GamePlay"

        /**
         * Key used to look up the cashier token info in the licensee config.
         */
        private const val CASHIER_SYSTEM_TYPE = "Cashier"

        const val LAST_LOGIN_INDEX = 10
        const val LAST_LOGIN_KEY = "lastLoginDate"
        private const val WITH_GAMES_KEY = 2
        private const val WITH_GAMES_KEY_INDEX = 2
        private const val WITH_GAMES_VALUE_INDEX = 3
    }
}

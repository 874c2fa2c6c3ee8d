/*
 * Runs the user's session: logins by password, temporary token, external or Facebook token,
 * cookies, terms acceptance, password change and re-login, plus logout and the events that report
 * them. Each login is an RxJava chain. It checks connectivity, authenticates through either the
 * Pas path or directly against UMS (chosen by the licensee's isPassEnabled flag), logs into the
 * casino gateway with the session token, and refreshes player info and external JSON. It then
 * checks for a forced update, loads predefined URLs and fetches broken games. Success goes through
 * loginResponseAction1 and failure through handleException; both publish LoginEvents on
 * loginEventSubject and UserState on userStateEventSubject. All logout routes end in
 * switchStateToLoggedOut. The repository's shared LoginCredentials object is changed in place by
 * each login and reset on logout, and subscribe() must run on every network connect to register
 * the logout handlers and obtain authService.
 */
package com.bralevo.middle.userservice

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils

import com.facebook.FacebookSdk
import com.bralevo.casino.client.authentication.proxy.api.IAuthenticationService
import com.bralevo.core.client.api.IEventHandler
import com.bralevo.middle.IMiddleLayer
import com.bralevo.middle.R
import com.bralevo.middle.analytics.Analytics
import com.bralevo.middle.analytics.statistics.Statistics
import com.bralevo.middle.cookie.Cookies
import com.bralevo.middle.data.Repository
import com.bralevo.middle.deviceprint.DevicePrint
import com.bralevo.middle.features.krise.KRiseHelper
import com.bralevo.middle.fingerprint.FingerprintLogin
import com.bralevo.middle.frontend.multidomain.MultiDomain
import com.bralevo.middle.geturls.GetUrls
import com.bralevo.middle.model.config.LicenseeSdkConfig
import com.bralevo.middle.model.sdk.SdkInfo
import com.bralevo.middle.model.user.LastLoginInfo
import com.bralevo.middle.network.Network
import com.bralevo.middle.regulation.LobbyRegulationManager
import com.bralevo.middle.settings.Settings
import com.bralevo.middle.ums.UmsNoConnectionException
import com.bralevo.middle.ums.UmsService
import com.bralevo.middle.ums.message.data.GetPlayerInfoData
import com.bralevo.middle.update.UpdateManager
import com.bralevo.middle.userservice.external.ExternalAuthService
import com.bralevo.middle.userservice.external.GamStopSelfExcludedException
import com.bralevo.middle.userservice.facebook.Facebook
import com.bralevo.middle.userservice.login.ChangePasswordException
import com.bralevo.middle.userservice.login.PasMessagesException
import com.bralevo.middle.userservice.login.TermsAndConditionsException
import com.bralevo.middle.userservice.login.UserAuthService
import com.bralevo.middle.userservice.nickname.NicknameManager
import com.bralevo.middle.userservice.nickname.NicknameManagerImpl
import com.bralevo.middle.userservice.pas.Pas
import com.bralevo.middle.userservice.pas.messages.VelvetecResponseMessage
import com.bralevo.system.gateway.security.authentication.messages.LoginResponse
import com.bralevo.system.gateway.security.authentication.messages.LogoutNotification
import com.bralevo.ums.gateway.authentication.messages.UMSGW_UMSLogoutNotification
import com.bralevo.unified.commons.AndroidUtils
import com.bralevo.unified.commons.WaitingMessagesManager
import com.bralevo.unified.commons.analytics.Events
import com.bralevo.unified.commons.game.user.UserGameService
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.model.BalanceState
import com.bralevo.unified.commons.model.LoginCredentials
import com.bralevo.unified.commons.model.UserInfo
import com.bralevo.unified.commons.model.UserState
import com.bralevo.unified.commons.utils.rx.RxBridge
import com.bralevo.unified.network.NCNetworkManager
import com.bralevo.unified.utils.Logger

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Callable

import rx.functions.Action1

/**
 * The constructor only stores dependencies. The init block at the end builds pas, balanceManager
 * and nicknameManager and subscribes to network, balance, login and last-login streams, so
 * creating an instance already starts these side effects. Kotlin runs property initializers and
 * the init block in textual order, so every field declared above init is ready before those
 * subscriptions are made.
 */
class UserServiceImpl(
        private val context: Context,
        network: Network,
        umsService: UmsService,
        cookies: Cookies,
        multiDomain: MultiDomain,
        repository: Repository,
        settings: Settings,
        analytics: Analytics,
        statistics: Statistics,
        getUrls: GetUrls,
        updateManager: UpdateManager,
        regulationManager: LobbyRegulationManager,
        userGameService: UserGameService,
        beforeLogoutCallback: WaitingMessagesManager.OnBeforeLogoutCallback?,
        fingerprintLogin: FingerprintLogin,
        middleLayer: IMiddleLayer
) : UserService {
    /**
     * Stays null until subscribe() fetches it from the network manager. While it is null,
     * backendLogout skips the casino logout call and LoginToCasinoWithTokenCallable skips the
     * casino login step, completing instead.
     */
    private var authService: IAuthenticationService? = null
    private val network: Network
    private val umsService: UmsService
    private val cookies: Cookies
    private val repository: Repository
    private val analytics: Analytics
    private val getUrls: GetUrls
    private val beforeLogoutCallback: WaitingMessagesManager.OnBeforeLogoutCallback?
    private val settings: Settings
    private val statistics: Statistics
    private val updateManager: UpdateManager
    private val regulationManager: LobbyRegulationManager
    private val userGameService: UserGameService
    private val fingerprintLogin: FingerprintLogin
    private val middleLayer: IMiddleLayer
    override val currentState: LoginState? = null
    /**
     * Set from umsService.lastLoginObservable in init; it is null until that stream first emits.
     */
    override var lastUserLogin: String? = null
    /**
     * Assigned by the loginEventSubject subscription in init. Reading it before any LoginEvent has
     * been emitted throws UninitializedPropertyAccessException.
     */
    override lateinit var latestLoginEvent: LoginEvent
    /**
     * A BehaviorSubject, so new subscribers and the userState getter receive the latest state. It
     * is first filled in subscribe() and refilled on login, logout and every balance change.
     */
    private val userStateEventSubject: BehaviorSubject<UserState> = BehaviorSubject.create()
    /**
     * A PublishSubject, so a subscriber that arrives late misses earlier events; latestLoginEvent
     * keeps the last one for such readers.
     */
    private val loginEventSubject: PublishSubject<LoginEvent> = PublishSubject.create()
    /**
     * Assigned in init before any subscription that calls createUserState, which reads balances
     * from it.
     */
    override var balanceManager: BalanceManager
    /**
     * Reset to the current time by loginResponseAction1 on each successful login.
     */
    override var lastUserSessionStartTime: Long = System.currentTimeMillis()
    /**
     * The login, re-login, terms-acceptance and password-change methods each replace the backing
     * field with a deferred UMS request tied to the credentials. Because it is deferred, every
     * subscription issues a new request. The getter returns an empty-string Single instead
     * whenever userState reports logged out.
     */
    override var nonIdToken: Single<String> = Single.just("")
        get() = if (userState.isLoggedIn) {
            field
        } else {
            Single.just("")
        }
    override val unreadMessagesCountSubject: BehaviorSubject<Int> = BehaviorSubject.create()
    /**
     * This handler and the one below both route a server logout notification to
     * switchStateToLoggedOut. They are registered in subscribe() and removed for the duration of
     * the UMS logout in backendLogout.
     */
    private val logoutNotificationHandler: IEventHandler<LogoutNotification> = IEventHandler { switchStateToLoggedOut() }
    private val umsLogoutNotificationIEventHandler: IEventHandler<UMSGW_UMSLogoutNotification> = IEventHandler { switchStateToLoggedOut() }
    override val nicknameManager: NicknameManager
    /**
     * Initialized in declaration order, before init runs; init calls init() on it only when it is
     * non-null.
     */
    private val facebook: Facebook? = Facebook.getInstance(context.getString(R.string.facebook), analytics, middleLayer)
    override val casinoAuthPassToken: Single<String>
        get() = pas.sessionTokenCasinoAuth
    override val liveTempToken: Single<String>
        get() = pas.liveToken
    /**
     * isPassEnabled is read on each access, so the token source follows the current licensee
     * config: the Pas session token when it is enabled, the UMS live2 token otherwise.
     */
    override val live2TempToken: Single<String>
        get() = if (isPassEnabled) {
            pas.sessionTokenLive2
        } else {
            umsService.live2Token
        }
    override val htmlTempToken: Single<String>
        get() = pas.htmlTempToken
    override val cashierPassToken: Single<String>
        get() = pas.cashierTempToken
    override val webChatTempToken: Single<String>
        get() = pas.webChatTempToken
    override val casinoPopPassToken: Single<String>
        get() = pas.popToken
    /**
     * Each access builds a new chain. The BUFFER strategy keeps every pending state, and observeOn
     * delivers them on the Android main thread.
     */
    override val userStateObservable: Observable<UserState>
        get() = userStateEventSubject
                .toFlowable(BackpressureStrategy.BUFFER)
                .observeOn(AndroidSchedulers.mainThread())
                .toObservable()
    /**
     * Before subscribe() has pushed a first value, this builds a state directly from
     * repository.userInfo instead of returning null.
     */
    override val userState: UserState
        get() {
            val userState: UserState? = userStateEventSubject.value
            return userState ?: createUserState(repository.userInfo)
        }
    /**
     * Unlike the user-state stream, this uses BackpressureStrategy.LATEST. When the main-thread
     * hop cannot keep up, only the newest pending login event is kept.
     */
    override val loginEventObservable: Observable<LoginEvent>
        get() = loginEventSubject
                .toFlowable(BackpressureStrategy.LATEST)
                .observeOn(AndroidSchedulers.mainThread())
                .toObservable()
    /**
     * Emits only player info fetched after subscription, on the main thread; values come from
     * UpdatePlayerInfoSuccessConsumer.
     */
    override val playerInfoObservable: Observable<GetPlayerInfoData>
        get() = playerInfoDataPublishSubject
                .observeOn(AndroidSchedulers.mainThread())
    private val playerInfoDataPublishSubject: PublishSubject<GetPlayerInfoData> = PublishSubject.create()
    override val gameBalanceStateObservable: Observable<BalanceState>
        get() = balanceManager.gameBalanceStateObservable
    override val flowId: String
        get() = pas.flowId
    /**
     * Used only by backendLogout, whose logout result is subscribed to without waiting.
     */
    private val externalAuthService: ExternalAuthService = ExternalAuthService(getUrls)
    private val devicePrint: DevicePrint = middleLayer.devicePrint
    private val credentialPolicy: CredentialPolicy
    private val pas: UserAuthService
    /**
     * Read from the repository on every access. Inside the login methods it is evaluated when each
     * chain is assembled, so a config change while a chain is running does not switch its path.
     */
    private val isPassEnabled: Boolean
        private get() = repository.licenseeEnvironmentConfig.isPassEnabled
    /**
     * Returns the repository's credentials object itself. The login methods write username,
     * password and tokens into it, and switchStateToLoggedOut resets it.
     */
    private val loginCredentials: LoginCredentials
        private get() = repository.userInfo.loginCredentials

    /**
     * Called on every connect and re-subscribe event from the network. It fetches the casino
     * authentication proxy, registers both logout handlers, seeds the current user state, and lets
     * the balance and regulation managers register on the same network manager.
     */
    private fun subscribe() {
        val networkManager: NCNetworkManager = network.networkManager
        authService = networkManager.getServiceImplementation(IAuthenticationService::class.java)
        networkManager.registerEventHandler(logoutNotificationHandler, LogoutNotification::class.java)
        networkManager.registerEventHandler(umsLogoutNotificationIEventHandler, UMSGW_UMSLogoutNotification::class.java)
        userStateEventSubject.onNext(createUserState(repository.userInfo))
        balanceManager.subscribe(networkManager)
        regulationManager.subscribe(networkManager)
        // KRiseHelper gets the user-state subject only when the KRise feature is enabled.
        if (repository.featureConfig.isKriseEnabled) {
            KRiseHelper.setUserStateSubject(userStateEventSubject)
        }
    }

    /**
     * Password login. Order of steps: connectivity check; Pas or UMS login; forced-update check;
     * predefined URLs; server time offset; closing all game window sessions; broken games with the
     * KRise fallback; then loginResponseAction1 on success or handleException on error. Listeners
     * see Loading first, then LoggedIn or a failure state.
     */
    override fun login(userName: String, password: String, customTokens: Map<String?, String?>) {
        val credentials: LoginCredentials = loginCredentials
        credentials.loginName = userName
        credentials.password = password
        // A password login starts with an empty Pas token rather than one left on the shared
        // credentials from an earlier session.
        credentials.setPassToken("")
        credentials.addCustomTokens(customTokens)
        loginEventSubject.onNext(LoginEvent(LoginState.Loading))
        nonIdToken = Single.defer(Callable<SingleSource<out String>> { umsService.getNonIdToken(credentials) })
        // The path is chosen and its chain assembled here, when login() is called. loginWithPAS
        // reads the username, password, tokens and device print black box at this moment.
        val loginAction: Completable = network.checkNetworkConnection()
                .andThen(if (isPassEnabled) loginWithPAS(credentials) else loginWithoutPAS(credentials))
                .subscribeOn(Schedulers.io())
        checkForceUpdate(loginAction)
                .andThen(getUrls.loadPredefinedUrls())
                .andThen(Completable.fromSingle(umsService.serverTimeOffset))
                .doOnComplete(killGameSessions)
                .andThen(userGameService.getBrokenGames(true))
                .flatMap<BrokenGamesInfo?>(getKriseGames)
                .subscribe(loginResponseAction1, exceptionAction)
    }

    // Falls back to the KRise pending games when there are no regular broken games
    private val getKriseGames: Function<BrokenGamesInfo, SingleSource<BrokenGamesInfo?>> = Function { brokenGamesInfo: BrokenGamesInfo ->
        if (brokenGamesInfo is BrokenGames && !brokenGamesInfo.games.isEmpty()) {
            return@Function Single.just<BrokenGamesInfo>(brokenGamesInfo)
        }
        // Anything other than a non-empty BrokenGames, such as a BrokenGames with zero games, is
        // replaced by the KRise pending games. This call does not check
        // featureConfig.isKriseEnabled.
        KRiseHelper.getKRisePendingGames(middleLayer).toSingle()
    }
    /**
     * The single error consumer shared by every login chain, mapping failures to LoginEvents in
     * handleException.
     */
    private val exceptionAction: Consumer<Throwable> = Consumer { throwable: Throwable -> handleException(throwable) }
    private val killGameSessions: Action = Action { userGameService.killAllWindowSessions() }

    override fun sendValidateLocation(longitude: Double?, latitude: Double?, error: Int?, transactionId: String?, geopacket: String?): VelvetecResponseMessage {
        return pas.sendValidateLocation(longitude, latitude, error, transactionId, geopacket)
    }

    override fun loginViaFacebook(activity: Activity) {
        loginEventSubject.onNext(LoginEvent(LoginState.Loading))
        // Uses the RxJava 1 stream from Facebook. A successful result goes to loginByExternalToken
        // with no custom tokens, which emits Loading again and runs the full external-token chain;
        // an error emits an Error event carrying the throwable's localized message.
        facebook!!.doLogin(activity)
                .subscribe(Action1<Facebook.FacebookLoginResult> { userInfo: Facebook.FacebookLoginResult -> loginByExternalToken(userInfo.userName, userInfo.sessionToken, HashMap()) }, Action1<Throwable> { error: Throwable -> loginEventSubject.onNext(LoginEvent(LoginState.Error, error.localizedMessage)) })
    }

    override fun facebookRegistration(activity: Activity): Single<Facebook.FacebookLoginResult> {
        // Wraps the Facebook registration stream in the RxJava 2 Single this interface returns.
        // The caller must subscribe, and no login is started here.
        return RxBridge.create(facebook!!.doRegistration(activity))
    }

    /**
     * Temporary-token login clears the password and stores the UMS token on the credentials. On
     * the UMS path it runs the temp-token login, auth token, casino login, player info and
     * external JSON steps inline. Unlike login(), it skips the server time offset step.
     */
    override fun loginByTempToken(userName: String, token: String, customTokens: Map<String?, String?>) {
        val credentials: LoginCredentials = loginCredentials
        credentials.loginName = userName
        credentials.password = ""
        credentials.umsAuthToken = token
        credentials.addCustomTokens(customTokens)
        loginEventSubject.onNext(LoginEvent(LoginState.Loading))
        nonIdToken = Single.defer {
            umsService.getNonIdToken(credentials)
        }
        val loginAction: Completable = network.checkNetworkConnection()
                .andThen(if (isPassEnabled) loginWithPAS(credentials) else umsService.loginWithTempToken(credentials))
                .andThen(if (!isPassEnabled) umsService.getAuthToken(credentials) else Completable.complete())
                .andThen(if (!isPassEnabled) loginToCasinoWithToken(credentials) else Completable.complete())
                .andThen(if (!isPassEnabled) updatePlayerInfo() else Completable.complete())
                .andThen(if (!isPassEnabled) middleLayer.reloadExternalJsonCompletable() else Completable.complete())
                .subscribeOn(Schedulers.io())
        checkForceUpdate(loginAction)
                .andThen(getUrls.loadPredefinedUrls())
                .doOnComplete(killGameSessions)
                .andThen(userGameService.getBrokenGames(true))
                .flatMap<BrokenGamesInfo?>(getKriseGames)
                .subscribe(loginResponseAction1, exceptionAction)
    }

    /**
     * Same shape as loginByTempToken, but the external token is both stored on the credentials and
     * passed explicitly to UMS. This method also serves as the second half of the Facebook login.
     */
    override fun loginByExternalToken(userName: String, token: String, customTokens: Map<String?, String?>) {
        val credentials: LoginCredentials = loginCredentials
        credentials.loginName = userName
        credentials.externalToken = token
        credentials.addCustomTokens(customTokens)
        loginEventSubject.onNext(LoginEvent(LoginState.Loading))
        // Here and in the chain below, the loginCredentials getter is used instead of the local
        // variable. The deferred Single fetches it from the repository when it is subscribed.
        nonIdToken = Single.defer { umsService.getNonIdToken(loginCredentials) }
        val loginAction: Completable = network.checkNetworkConnection()
                .andThen(if (isPassEnabled) loginWithPAS(loginCredentials) else umsService.loginByExternalToken(loginCredentials, token))
                .andThen(if (!isPassEnabled) umsService.getAuthToken(loginCredentials) else Completable.complete())
                .andThen(if (!isPassEnabled) loginToCasinoWithToken(loginCredentials) else Completable.complete())
                .andThen(if (!isPassEnabled) updatePlayerInfo() else Completable.complete())
                .andThen(if (!isPassEnabled) middleLayer.reloadExternalJsonCompletable() else Completable.complete())
                .subscribeOn(Schedulers.io())
        checkForceUpdate(loginAction)
                .andThen(getUrls.loadPredefinedUrls())
                .doOnComplete(killGameSessions)
                .andThen(userGameService.getBrokenGames(true))
                .flatMap<BrokenGamesInfo?>(getKriseGames)
                .subscribe(loginResponseAction1, exceptionAction)
    }

    /**
     * Cookie login has no forced-update check, no predefined URL load and no game-session kill.
     * subscribeOn is placed after flatMap, so the whole chain is subscribed on the io scheduler.
     */
    override fun loginWithCookies(userName: String, customTokens: Map<String?, String?>) {
        val credentials: LoginCredentials = loginCredentials
        credentials.loginName = userName
        credentials.addCustomTokens(customTokens)
        nonIdToken = Single.defer { umsService.getNonIdToken(loginCredentials) }
        loginEventSubject.onNext(LoginEvent(LoginState.Loading))
        network.checkNetworkConnection()
                .andThen(loginWithCookies(credentials)).andThen(userGameService.getBrokenGames(true)).flatMap<BrokenGamesInfo?>(getKriseGames).subscribeOn(Schedulers.io()).subscribe(loginResponseAction1, exceptionAction)
    }

    /**
     * Called by the UI after ShowTermsAndConditions, or directly by
     * handleTermsAndConditionsExceptions when the dialog is skipped. It has no connectivity check
     * and does not close game sessions.
     */
    override fun acceptTermsAndConditions() {
        loginEventSubject.onNext(LoginEvent(LoginState.Loading))
        val credentials: LoginCredentials = loginCredentials
        nonIdToken = Single.defer { umsService.getNonIdToken(loginCredentials) }
        // The non-Pas branch relies on the terms version reference saved earlier by
        // handleTermsAndConditionsExceptions.
        val termsAndConditionsAction: Completable = (if (isPassEnabled) acceptTermsAndConditionsWithPAS(credentials) else acceptTermsAndConditionsWithoutPAS(credentials)).subscribeOn(Schedulers.io())
        checkForceUpdate(termsAndConditionsAction)
                .andThen(getUrls.loadPredefinedUrls())
                .andThen(userGameService.getBrokenGames(true))
                .flatMap<BrokenGamesInfo?>(getKriseGames)
                .subscribe(loginResponseAction1, exceptionAction)
    }

    /**
     * A pass-through; nothing runs until the caller subscribes.
     */
    override fun restoreUsername(dateOfBirth: String, email: String): Completable {
        return umsService.restoreUsername(dateOfBirth, email)
    }

    /**
     * Always goes through pas, whatever isPassEnabled says. Success emits
     * ForgotPasswordSuccessResponse, and errors go through handleException like a failed login.
     */
    override fun forgotPassword(userName: String, dateOfBirth: String, email: String) {
        loginCredentials.loginName = userName
        loginEventSubject.onNext(LoginEvent(LoginState.Loading))
        pas.forgotPassword(userName, dateOfBirth, email)
                .subscribeOn(Schedulers.io())
                .subscribe(forgotPasswordAction, exceptionAction)
    }

    /**
     * Always uses the Pas path. The new password is written to the shared credentials before the
     * chain runs. After the change succeeds, the chain fetches tokens, logs into the casino and
     * UMS, refreshes player info and external JSON, then performs the usual post-login steps.
     */
    override fun changePassword(oldPassword: String, newPassword: String) {
        val credentials: LoginCredentials = loginCredentials
        credentials.password = newPassword
        loginEventSubject.onNext(LoginEvent(LoginState.Loading))
        nonIdToken = Single.defer { umsService.getNonIdToken(loginCredentials) }
        val loginAction: Completable = pas.changePassword(credentials.loginName, oldPassword, newPassword)
                .andThen(pas.getAuthTokens(credentials))
                .andThen(loginToCasinoWithToken(credentials))
                .andThen(umsService.loginWithTempToken(credentials))
                .andThen(updatePlayerInfo())
                .andThen(middleLayer.reloadExternalJsonCompletable())
                .subscribeOn(Schedulers.io())
        checkForceUpdate(loginAction)
                .andThen(getUrls.loadPredefinedUrls())
                .andThen(userGameService.getBrokenGames(true))
                .flatMap<BrokenGamesInfo?>(getKriseGames)
                .subscribe(loginResponseAction1, exceptionAction)
    }

    private val forgotPasswordAction: Action = Action { loginEventSubject.onNext(LoginEvent(LoginState.ForgotPasswordSuccessResponse)) }

    /**
     * wasLoggedIn is captured before logout() marks the user logged out. When connected, logout()
     * switches state only after the UMS logout completes; this synchronous call emits LoggedOut at
     * once. The later switchStateToLoggedOut finds isLoggedIn already false and does not send a
     * second on_logout event.
     */
    override fun forceLogout() {
        val wasLoggedIn: Boolean = repository.userInfo.isLoggedIn
        logout()
        if (wasLoggedIn) {
            switchStateToLoggedOut()
        }
    }

    /**
     * Does nothing when the user is not logged in. setLoggedOut runs before any backend call, so
     * every later switchStateToLoggedOut in this logout skips its on_logout analytics event. The
     * before-logout callback runs before any network logout.
     */
    override fun logout() {
        if (repository.userInfo.isLoggedIn) {
            analytics.sendEvent(Events.just("on_logout"))
            repository.userInfo.setLoggedOut()
            middleLayer.analytics.getTracker().onLogout()
            if (beforeLogoutCallback != null) {
                beforeLogoutCallback.onBeforeLogout()
            }
            if (network.isConnected) {
                backendLogout()
            } else {
                // blockingAwait holds the calling thread until the Pas logout completes.
                pas.logout().blockingAwait()
                switchStateToLoggedOut()
            }
        }
    }

    /**
     * Sends the casino logout with the close-this-session type when authService exists, waits for
     * the Pas logout, and starts the external logout without waiting for it. The UMS logout then
     * runs only if AndroidUtils still reports a connection.
     */
    private fun backendLogout() {
        if (authService != null) {
            authService!!.logout(LOGOUT_CLOSE_THIS_SESSION_TYPE)
        }
        pas.logout().blockingAwait()
        externalAuthService.logout().subscribe()

        if (AndroidUtils.hasConnection(context)) {
            // While both handlers are removed, a logout notification produced by this request is
            // not handled. The success branch and the error branch both re-register them and then
            // switch to logged out, so the outcome is the same either way.
            network.networkManager.removeHandler(logoutNotificationHandler, LogoutNotification::class.java)
            network.networkManager.removeHandler(umsLogoutNotificationIEventHandler, UMSGW_UMSLogoutNotification::class.java)
            umsService.logout()
                    .andThen(getUrls.loadPredefinedUrls())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Action {
                        network.networkManager.registerEventHandler(logoutNotificationHandler, LogoutNotification::class.java)
                        network.networkManager.registerEventHandler(umsLogoutNotificationIEventHandler, UMSGW_UMSLogoutNotification::class.java)
                        switchStateToLoggedOut()
                    }, Consumer<Throwable> {
                        network.networkManager.registerEventHandler(logoutNotificationHandler, LogoutNotification::class.java)
                        network.networkManager.registerEventHandler(umsLogoutNotificationIEventHandler, UMSGW_UMSLogoutNotification::class.java)
                        switchStateToLoggedOut()
                    })
        } else {
            switchStateToLoggedOut()
        }
    }

    /**
     * Can run several times for one logout: from forceLogout, from logout notifications and from
     * backendLogout. On each run it clears credentials, cookies, regulation, balance, fingerprint
     * and login-timer state and emits LoggedOut. It runs on the caller's thread, which may be a
     * network event thread.
     */
    private fun switchStateToLoggedOut() {
        val userInfo: UserInfo = repository.userInfo
        if (userInfo.isLoggedIn) {
            analytics.sendEvent(Events.just("on_logout"))
        }
        userInfo.setLoggedOut()
        loginCredentials.reset()
        statistics.onSessionEnd()
        cookies.clear()
        // Blocks the calling thread until the Pas logout finishes.
        pas.logout().blockingAwait()
        regulationManager.onLogout()
        // Emitted after setLoggedOut, so the new UserState has isLoggedIn false and the nonIdToken
        // getter returns an empty token.
        userStateEventSubject.onNext(createUserState(userInfo))
        loginEventSubject.onNext(LoginEvent(LoginState.LoggedOut))
        balanceManager.onLogout()
        fingerprintLogin.resetFingerprintState()
        settings.loginTimer = ""
        middleLayer.onLogout()
    }

    /**
     * Returns a Completable that the caller must subscribe. It emits no Loading event and has no
     * connectivity check. Success and error still reach loginResponseAction1 and exceptionAction
     * through doOnSuccess and doOnError, and errors also propagate to the caller. subscribeOn at
     * the end moves the whole chain to io.
     */
    override fun reLogin(): Completable {
        val credentials: LoginCredentials = loginCredentials
        nonIdToken = Single.defer { umsService.getNonIdToken(loginCredentials) }
        // The Pas path reuses the existing session and starts at getAuthTokens. The UMS path
        // repeats the full password login with the stored credentials.
        return checkForceUpdate(if (isPassEnabled) reLoginWithPAS(credentials) else reLoginWithoutPAS(credentials))
                .andThen(getUrls.loadPredefinedUrls())
                .andThen(userGameService.getBrokenGames(true))
                .flatMap<BrokenGamesInfo?>(getKriseGames)
                .doOnSuccess(loginResponseAction1)
                .doOnError(exceptionAction)
                .toCompletable()
                .subscribeOn(Schedulers.io())
    }

    /**
     * Requests only the licensee's default balance type, through the UMS authentication proxy
     * rather than the casino authService field. The request's result is not read here.
     */
    override fun getRealGameBalance() {
        if (userState.isLoggedIn) {
            val balanceTypeList: MutableList<String> = ArrayList()
            balanceTypeList.add(repository.licenseeSettings.defaultBalanceType)
            network.networkManager.getServiceImplementation(com.bralevo.ums.client.authentication.proxy.api.IAuthenticationService::class.java).getDynamicBalances(balanceTypeList)
        }
    }

    override fun formatMoney(cents: Long): String {
        return balanceManager.formatMoney(cents)
    }

    /**
     * Names are compared ignoring case, so "facebook" or "FACEBOOK" matches FACEBOOK_SDK. Each
     * matching entry sets the application id and initializes the SDK with the application context.
     */
    override fun initSdks(sdkConfig: LicenseeSdkConfig) {
        for (sdk: SdkInfo? in sdkConfig.values()) {
            if (sdk!!.getName()!!.equals(FACEBOOK_SDK, ignoreCase = true)) {
                FacebookSdk.setApplicationId(sdk.getId())
                FacebookSdk.sdkInitialize(context.applicationContext)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        facebook!!.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The final success step of every login chain. It saves the login timer when present, records
     * the session start, marks the user logged in, sets the currency id (null becomes ""), and
     * then emits the new UserState before the LoggedIn event. The LoggedIn event carries the
     * filtered broken games and the credentials; analytics and statistics follow.
     */
    private val loginResponseAction1: Consumer<BrokenGamesInfo?> = Consumer { filteredBrokenGamesInfo: BrokenGamesInfo? ->
        val credentials: LoginCredentials = loginCredentials
        val loginTimer: String? = credentials.getLoginTime()
        if (loginTimer != null) {
            settings.loginTimer = loginTimer
        }
        val userInfo: UserInfo = repository.userInfo
        lastUserSessionStartTime = System.currentTimeMillis()
        userInfo.setLoggedIn()
        userInfo.balanceInfo.setCurrencyId(credentials.currencyId?: "")
        userStateEventSubject.onNext(createUserState(userInfo))
        loginEventSubject.onNext(LoginEvent(LoginState.LoggedIn, userGameService.getFilteredBrokenGames(filteredBrokenGamesInfo), loginCredentials))
        analytics.sendEvent(Events.just("on_sign_in").withPlaceholder("{username}", credentials.getUserName()))
        statistics.onSessionStart(credentials.getLoginName())
    }

    /**
     * Pas login order: Pas login with the device print black box, auth tokens, casino login, UMS
     * temp-token login, player info, then external JSON. All arguments, and the getAuthTokens call
     * itself, are evaluated when this method is called, not when the chain is subscribed.
     */
    private fun loginWithPAS(credentials: LoginCredentials): Completable {
        return pas.login(credentials.getLoginName(), credentials.password, credentials.getUmsAuthToken(), credentials.getExternalToken(), devicePrint.blackBox)
                .andThen(pas.getAuthTokens(credentials))
                .andThen(loginToCasinoWithToken(credentials))
                .andThen(umsService.loginWithTempToken(credentials))
                .andThen(updatePlayerInfo())
                .andThen(middleLayer.reloadExternalJsonCompletable())
    }

    /**
     * UMS-only login: password login, auth token, casino login, player info and external JSON,
     * with no UMS temp-token step.
     */
    private fun loginWithoutPAS(credentials: LoginCredentials): Completable {
        return umsService.loginWithPassword(credentials)
                .andThen(umsService.getAuthToken(credentials))
                .andThen(loginToCasinoWithToken(credentials))
                .andThen(updatePlayerInfo())
                .andThen(middleLayer.reloadExternalJsonCompletable())
    }

    /**
     * The cookie flag is set on pas as soon as this method is called. Completable.defer postpones
     * pas.getAuthTokens until subscription, which is after the connectivity check in the public
     * loginWithCookies.
     */
    private fun loginWithCookies(credentials: LoginCredentials): Completable {
        pas.setLoginWithCookies(true)
        return Completable.defer { pas.getAuthTokens(credentials) }
                .andThen(loginToCasinoWithToken(credentials))
                .andThen(umsService.loginWithTempToken(credentials))
                .andThen(updatePlayerInfo())
                .andThen(middleLayer.reloadExternalJsonCompletable())
    }

    private fun acceptTermsAndConditionsWithPAS(credentials: LoginCredentials): Completable {
        return pas.acceptTermsAndConditions()
                .andThen(pas.getAuthTokens(credentials))
                .andThen(loginToCasinoWithToken(credentials))
                .andThen(umsService.loginWithTempToken(credentials))
                .andThen(updatePlayerInfo())
                .andThen(middleLayer.reloadExternalJsonCompletable())
    }

    /**
     * Stops after the casino login; unlike the Pas variant, it does not refresh player info or
     * external JSON.
     */
    private fun acceptTermsAndConditionsWithoutPAS(credentials: LoginCredentials): Completable {
        // Requires a terms version reference stored by handleTermsAndConditionsExceptions; with
        // none stored, the !! throws NullPointerException while the chain is being built.
        return umsService.acceptTermsAndConditions(credentials, repository.userInfo.tcVersionReference!!)
                .andThen(umsService.getAuthToken(credentials))
                .andThen(loginToCasinoWithToken(credentials))
    }

    /**
     * Identical to loginWithPAS minus the initial pas.login, so it depends on a Pas session that
     * is still valid.
     */
    private fun reLoginWithPAS(credentials: LoginCredentials): Completable {
        return pas.getAuthTokens(credentials)
                .andThen(loginToCasinoWithToken(credentials))
                .andThen(umsService.loginWithTempToken(credentials))
                .andThen(updatePlayerInfo())
                .andThen(middleLayer.reloadExternalJsonCompletable())
    }

    private fun reLoginWithoutPAS(credentials: LoginCredentials): Completable {
        return loginWithoutPAS(credentials)
    }

    /**
     * Maps a login failure to one LoginEvent. A PasMessagesException pushes each message to UMS's
     * Pas message stream and then resumes the login through reLogin, so the login continues after
     * the messages. ForceUpdate and GamStop events fall back to a fixed text when the throwable
     * has no message.
     */
    private fun handleException(throwable: Throwable) {
        if (throwable is TermsAndConditionsException) {
            handleTermsAndConditionsExceptions(throwable)
        } else if (throwable is PasMessagesException) {
            for (passMessage in throwable.getMessages()) {
                umsService.pasLoginMessagesObservable.onNext(passMessage)
            }
            resumeLogin()
        } else if (throwable is ChangePasswordException) {
            loginEventSubject.onNext(LoginEvent(LoginState.NeedToResetPassword, throwable.message))
        } else if (throwable is IOException || throwable is UmsNoConnectionException) {
            loginEventSubject.onNext(LoginEvent(LoginState.Error, I18N.get("LOBBY_NO_INTERNET_MESSAGE")))
            analytics.sendEvent(Events.just("failed_login"))
        } else if (throwable is UpdateManager.ForceUpdateAvailableException) {
            loginEventSubject.onNext(LoginEvent(LoginState.ForceUpdate, if (throwable.message != null) throwable.message else "UpdateManager.ForceUpdateAvailableException"))
        } else if (throwable is GamStopSelfExcludedException) {
            loginEventSubject.onNext(LoginEvent(LoginState.GamStopSelfExcluded, if (throwable.message != null) throwable.message else "GamStopSelfExcludedException"))
        } else {
            // Example: a message of "" or null makes TextUtils.isEmpty true, giving the localized
            // generic text; a message "Bad login" passes through unchanged. If I18N returns null,
            // "error" is used.
            val message: String? = if (TextUtils.isEmpty(throwable.message)) I18N.get("LOBBY_SOMETHING_WENT_WRONG_MESSAGE") else throwable.message
            loginEventSubject.onNext(LoginEvent(LoginState.Error, if (message != null) message else "error"))
            analytics.sendEvent(Events.just("failed_login"))
        }
    }

    private fun resumeLogin() {
        // The result of the resumed login reaches listeners through loginResponseAction1 and
        // exceptionAction inside reLogin, so its error ends here.
        reLogin().subscribe({}, {})
    }

    /**
     * Stores the version reference needed by the non-Pas acceptance path. When the licensee skips
     * the dialog, it calls acceptTermsAndConditions at once, which starts a new login chain;
     * otherwise the UI receives ShowTermsAndConditions with the terms URL.
     */
    private fun handleTermsAndConditionsExceptions(tcException: TermsAndConditionsException) {
        repository.userInfo.setTcVersionReference(tcException.getVersionReference())
        // A null setting is not equal to true, so it shows the dialog.
        if (repository.configs.licenseeSettings.isSkipTermsAndConditionsDialog==true) {
            acceptTermsAndConditions()
        } else {
            loginEventSubject.onNext(
                    LoginEvent(LoginState.ShowTermsAndConditions, tcException.getUrl()))
        }
    }

    /**
     * defer runs the Callable only at subscription, so authService is read after the earlier chain
     * steps have finished, not when the chain is assembled.
     */
    private fun loginToCasinoWithToken(credentials: LoginCredentials): Completable {
        return Completable.defer(
                LoginToCasinoWithTokenCallable(this, credentials))
    }

    /**
     * When authService is null, the casino step is skipped and the chain continues as if it had
     * succeeded. A null username or session token is sent as "". Success sends device stats; an
     * error sends failed_casino_login and still fails the chain.
     */
    private inner class LoginToCasinoWithTokenCallable(private val userService: UserServiceImpl, private val credentials: LoginCredentials) : Callable<CompletableSource> {
        @Throws(Exception::class)
        override fun call(): Completable {
            val authenticationService: IAuthenticationService? = authService
            val networkManager: NCNetworkManager = network.networkManager
            if (authenticationService != null) {
                return userService.loginToCasinoWithToken(networkManager, authenticationService, credentials.getUserName()?:"", credentials.getSessionToken()?:"")
                        .doOnSuccess(Consumer<LoginResponse?> {
                            userService.sendStats(authenticationService)
                        })
                        .doOnError(Consumer<Throwable?> { analytics.sendEvent(Events.just("failed_casino_login")) })
                        .toCompletable()
                        .subscribeOn(Schedulers.io())
            }
            return Completable.complete()
        }
    }

    /**
     * Wraps the event-based casino login exchange in a Single, which completes only when a
     * LoginResponse event arrives.
     */
    private fun loginToCasinoWithToken(networkManager: NCNetworkManager, authenticationService: IAuthenticationService, userName: String, sessionToken: String): Single<LoginResponse> {
        return Single.create(LoginToCasinoWithTokenSingle(this, networkManager, authenticationService, userName, sessionToken))
    }

    private inner class LoginToCasinoWithTokenSingle(private val userService: UserServiceImpl, private val networkManager: NCNetworkManager, private val authenticationService: IAuthenticationService, private val userName: String, private val sessionToken: String) : SingleOnSubscribe<LoginResponse> {

        override fun subscribe(emitter: SingleEmitter<LoginResponse>) {
            // Declared lateinit so the lambda can refer to itself and unregister after the first
            // response.
            lateinit var loginResponseHandler: IEventHandler<LoginResponse>
            loginResponseHandler = IEventHandler { result: LoginResponse ->
                networkManager.removeHandler(loginResponseHandler, LoginResponse::class.java)
                // An errorCode of 0 succeeds. Any other code fails with the text from
                // getErrorMessage, for example the generic message for the already-logged-in case.
                if (result.errorCode == 0) {
                    emitter.onSuccess(result)
                } else {
                    emitter.onError(Exception(userService.getErrorMessage(result.errorCode, result.errorMessage)))
                }
            }
            // The handler is registered before the request is sent, so a fast response is not
            // missed.
            networkManager.registerEventHandler(loginResponseHandler, LoginResponse::class.java)
            authenticationService.loginToCasinoWithToken(userName, sessionToken)
        }
    }

    /**
     * Example: code 20001 with "ERR_ALREADY_LOGIN" returns the localized generic text. Code 20001
     * with any other message, or another code with that message, returns errorMessage unchanged,
     * which may be null.
     */
    private fun getErrorMessage(errorCode: Int, errorMessage: String?): String? {
        return if (errorCode == 20001 && errorMessage == ERROR_ALREADY_LOGIN) {
            I18N.get("LOBBY_SOMETHING_WENT_WRONG_MESSAGE")
        } else {
            errorMessage
        }
    }

    /**
     * Sends device details collected from AndroidUtils and Build, as positional arguments with
     * fixed filler values. The date is Date.toString in the default time zone.
     */
    private fun sendStats(service: IAuthenticationService) {
        val totalRam: Int = AndroidUtils.totalMemoryInMb
        val freeRam: Int = AndroidUtils.freeMemoryInMb
        val resolution: String = AndroidUtils.getResolution(context)
        val versionName: String = AndroidUtils.getVersionName(context)
        val date: String = Date().toString()
        service.statCollect("none", Runtime.getRuntime().availableProcessors(), "", "", "Mobile Native Android", 0, totalRam, freeRam, "", "", "Android Webview", "", 0, Build.VERSION.RELEASE, resolution, versionName, date, "", 0, "")
    }

    /**
     * Deferred, so setLoggedIn runs only when this step is reached in the chain. onErrorComplete
     * turns a failed player-info request into completion, so it never fails the login; in that
     * case no player-info events are sent.
     */
    private fun updatePlayerInfo(): Completable {
        return Completable.defer {
            repository.userInfo.setLoggedIn()
            umsService.updatePlayerInfo()
                    .doOnSuccess(UpdatePlayerInfoSuccessConsumer(this))
                    .toCompletable()
                    .onErrorComplete()
        }
    }

    /**
     * A nested class holding an explicit reference to the service. It sends the analytics events
     * before publishing the data to playerInfoObservable subscribers.
     */
    private class UpdatePlayerInfoSuccessConsumer internal constructor(private val userServiceImpl: UserServiceImpl) : Consumer<GetPlayerInfoData> {
        @Throws(Exception::class)
        override fun accept(getPlayerInfoData: GetPlayerInfoData) {
            userServiceImpl.sendPlayerInfoDataBasedEvents(getPlayerInfoData)
            userServiceImpl.playerInfoDataPublishSubject.onNext(getPlayerInfoData)
        }
    }

    /**
     * Each non-null field becomes its own analytics event with one placeholder. The
     * internal-player flag and the signup date are wrapped in try blocks, so a failure there is
     * logged and the remaining fields are still sent.
     */
    private fun sendPlayerInfoDataBasedEvents(getPlayerInfoData: GetPlayerInfoData) {
        sendEventIfValueNotNull("player_info_advertiser", "{advertiser}", getPlayerInfoData.getAdvertiser())
        sendEventIfValueNotNull("player_info_banner_id", "{bannerId}", getPlayerInfoData.getBannerId())
        sendEventIfValueNotNull("player_info_client_type", "{clientType}", getPlayerInfoData.getClientType())
        sendEventIfValueNotNull("player_info_currency", "{currency}", getPlayerInfoData.getCurrency())
        sendEventIfValueNotNull("player_info_frozen", "{frozen}", getPlayerInfoData.getFrozen())
        try {
            getPlayerInfoData.isInternalPlayer()
            sendEventIfValueNotNull("player_info_is_internal_player", "{isInternalPlayer}", getPlayerInfoData.isInternalPlayer().toString())
        } catch (e: Exception) {
            Logger.e(e)
        }
        sendEventIfValueNotNull("player_info_language", "{language}", getPlayerInfoData.getLanguage())
        sendEventIfValueNotNull("player_info_mark_email_verified", "{markEmailVerified}", getPlayerInfoData.getMarkEmailVerified())
        sendEventIfValueNotNull("player_info_no_bonus", "{noBonus}", getPlayerInfoData.getNoBonus())
        sendEventIfValueNotNull("player_info_sex", "{sex}", getPlayerInfoData.getSex())
        try {
            // An unparsable date only logs and skips the event.
            val df: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
            val date: Date = df.parse(getPlayerInfoData.getSignupDate())
            sendEventIfValueNotNull("player_info_signup_date", "{signupDate}", date.time.toString())
        } catch (e: Exception) {
            Logger.e("Signup date is in wrong format. Expected : yyyy-mm-dd HH:MM:SS.FFF but got " + getPlayerInfoData.getSignupDate())
            Logger.e(e)
        }
        sendEventIfValueNotNull("player_info_suspended", "{suspended}", getPlayerInfoData.getSuspended())
        sendEventIfValueNotNull("player_info_tc_version", "{tcVersion}", getPlayerInfoData.getTcVersion())
        sendEventIfValueNotNull("player_info_vip_level", "{vipLevel}", getPlayerInfoData.getVipLevel())
        sendEventIfValueNotNull("player_info_want_mail", "{wantMail}", getPlayerInfoData.getWantMail())
        sendEventIfValueNotNull("player_info_custom_01", "{custom01}", getPlayerInfoData.getCustom01())
        sendEventIfValueNotNull("player_info_custom_02", "{custom02}", getPlayerInfoData.getCustom02())
        sendEventIfValueNotNull("player_info_custom_03", "{custom03}", getPlayerInfoData.getCustom03())
        sendEventIfValueNotNull("player_info_custom_04", "{custom04}", getPlayerInfoData.getCustom04())
        sendEventIfValueNotNull("player_info_custom_05", "{custom05}", getPlayerInfoData.getCustom05())
        sendEventIfValueNotNull("player_info_custom_06", "{custom06}", getPlayerInfoData.getCustom06())
        sendEventIfValueNotNull("player_info_custom_07", "{custom07}", getPlayerInfoData.getCustom07())
        sendEventIfValueNotNull("player_info_custom_08", "{custom08}", getPlayerInfoData.getCustom08())
    }

    /**
     * Only null values are skipped; an empty string is still sent as the placeholder value.
     */
    private fun sendEventIfValueNotNull(eventAction: String, eventPlaceholder: String, placeholderValue: String?) {
        if (placeholderValue != null) {
            analytics.sendEvent(Events.just(eventAction).withPlaceholder(eventPlaceholder, placeholderValue))
        }
    }

    /**
     * The version check starts only after loginAction completes, because it is deferred. Example:
     * checkAppVersion failing with an IOException is swallowed and the login continues; a
     * ForceUpdateAvailableException fails the chain, and handleException emits ForceUpdate.
     */
    private fun checkForceUpdate(loginAction: Completable): Completable {
        return loginAction.andThen(Completable.defer {
            updateManager
                    .checkAppVersion()
                    .onErrorResumeNext(
                            Function<Throwable, CompletableSource> { throwable ->
                                // Only a forced update stops the login, other version check errors are ignored
                                if (throwable is UpdateManager.ForceUpdateAvailableException) Completable.error(throwable) else Completable.complete()
                            })
        })
    }

    /**
     * The second flag is always false here. The username must be non-null or the !! throws.
     * Balances are read from balanceManager at call time.
     */
    private fun createUserState(userInfo: UserInfo): UserState {
        return UserState(userInfo.isLoggedIn,
                false,
                userInfo.loginCredentials.getUserName()!!,
                userInfo.userId,
                balanceManager.getTotalBalance(),
                balanceManager.getSplitBalances()
        )
    }

    /**
     * Does nothing unless the KRise feature is enabled.
     */
    override fun requestKRiseBalanceUpdate() {
        if (repository.featureConfig.isKriseEnabled) {
            KRiseHelper.makeBalanceRequest(network)
        }
    }

    companion object {
        /**
         * Compared ignoring case in initSdks.
         */
        private const val FACEBOOK_SDK = "Facebook"
        /**
         * Compared exactly, and only together with error code 20001, in getErrorMessage.
         */
        private const val ERROR_ALREADY_LOGIN = "ERR_ALREADY_LOGIN"
        const val LOGOUT_CLOSE_THIS_SESSION_TYPE = 0
        const val LOGOUT_CLOSE_ALL_SESSIONS_TYPE = 1
    }

    /**
     * credentialPolicy must exist before Pas is built, and balanceManager before the subscriptions
     * below, because their callbacks call subscribe() and createUserState. None of these
     * subscriptions is stored, so they last as long as their sources.
     */
    init {
        this.network = network
        this.umsService = umsService
        this.cookies = cookies
        this.repository = repository
        this.analytics = analytics
        this.settings = settings
        this.updateManager = updateManager
        this.statistics = statistics
        this.getUrls = getUrls
        this.regulationManager = regulationManager
        this.beforeLogoutCallback = beforeLogoutCallback
        this.userGameService = userGameService
        this.fingerprintLogin = fingerprintLogin
        this.middleLayer = middleLayer
        credentialPolicy = CredentialPolicy()
        pas = Pas(cookies, network.getNetworkConfiguration(), multiDomain, repository, credentialPolicy, middleLayer.analytics)
        balanceManager = BalanceManager(this.context, repository, analytics)
        nicknameManager = NicknameManagerImpl(network)
        facebook?.init()
        // A connect event clears balances before re-registering; a re-subscribe event only
        // re-registers.
        network.connectEventObservable.subscribe { t: String? ->
            balanceManager.onLogout()
            subscribe()
        }
        network.reSubscribeEventObservable.subscribe { t: String? -> subscribe() }
        // Every balance state change rebuilds and emits the UserState, so its totals follow the
        // balance manager.
        balanceManager.balanceStateObservable.subscribe { t: String? -> userStateEventSubject.onNext(createUserState(repository.userInfo)) }
        loginEventSubject.subscribe { loginEvent: LoginEvent -> latestLoginEvent = loginEvent }
        umsService.lastLoginObservable.subscribe { loginInfo: LastLoginInfo -> lastUserLogin = loginInfo.lastLoginDate }
    }
}

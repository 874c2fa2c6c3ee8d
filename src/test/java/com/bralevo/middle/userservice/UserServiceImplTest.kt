package com.bralevo.middle.userservice

import android.app.Activity
import android.os.Looper
import com.bralevo.middle.MiddleLayer
import com.bralevo.middle.configmanager.ConfigJsonParser
import com.bralevo.middle.model.config.Configs
import com.bralevo.middle.model.config.LicenseeEnvironmentConfig
import com.bralevo.middle.userservice.facebook.Facebook
import com.bralevo.stubs.gateway.UmsGateway
import com.bralevo.stubs.pas.FbAuthServer
import com.bralevo.stubs.pas.PasServer
import com.bralevo.stubs.pas.StandInAccount
import com.bralevo.stubs.pas.StandInAccounts
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.commons.localization.I18N
import com.facebook.AccessToken
import com.google.gson.JsonParser
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.InputStreamReader
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

/**
 * The login jobs through UserServiceImpl as MiddleLayer builds it, against the UMS gateway, PAS,
 * game-server and Facebook-connect stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class UserServiceImplTest {
    private val pasAccounts = StandInAccounts()
    private val pas = PasServer(pasAccounts).start()
    /**
     * The Facebook-connect profile needs a gateway account of its own.
     */
    private val gateway = UmsGateway(UmsGateway.defaultAccounts() +
            UmsGateway.Account(FB_USER, "", "fb@example.com", "1990-04-23", "EUR", 0)).start()
    private val app = RuntimeEnvironment.getApplication() as LobbyApplication
    private val middle: MiddleLayer get() = app.middleLayer
    private val service: UserService get() = middle.userService
    private val credentials get() = middle.repository.userInfo.loginCredentials
    /**
     * Filled from the subscriber while the test thread reads and clears it.
     */
    private val events = CopyOnWriteArrayList<LoginEvent>()
    private lateinit var ann: StandInAccount

    @Before
    fun setUp() {
        // The same players in PAS (and the game server) as in the gateway; each service takes the
        // other's tokens, as the real ones share their sessions.
        ann = pasAccounts.add(StandInAccount("ann", "secret1").apply { termsVersion = pas.termsVersion })
        pasAccounts.add(StandInAccount("bob", "hunter2").apply { termsVersion = pas.termsVersion })
        gateway.trustedTempTokens = { user, token -> pas.isUmsToken(user, token) }
        // A redeemed external token is good once, as the second login below shows; names match
        // ignoring case.
        gateway.trustedExternalTokens = { user, token -> pasAccounts.redeemExternalToken(token).equals(user, true) }
        pas.trustedTokens = { user, token -> gateway.isTempToken(user, token) }
        // PAS starts off; tests that need it call configure again.
        configure(passEnabled = false)
        // Subscribed before any login so no event is missed.
        service.loginEventObservable.subscribe { events.add(it) }
        middle.network.checkNetworkConnection().blockingAwait()
    }

    @After
    fun tearDown() {
        gateway.close()
        pas.stop()
    }

    /** The bundled configs, pointed at the stand-ins. */
    private fun configure(passEnabled: Boolean, skipTermsDialog: Boolean = false) {
        val parser = ConfigJsonParser()
        // The assets are read again on every call, so an earlier configure's changes don't carry
        // over.
        val brand = JsonParser.parseReader(InputStreamReader(app.assets.open("brand_config.json"))).asJsonObject
        brand.getAsJsonObject("licenseeSettings").apply {
            add("gamstop_templates", JsonParser.parseString("""["gamstop_self_excluded"]"""))
            addProperty("skip_terms_and_conditions_dialog", skipTermsDialog)
        }
        val environment = JsonParser.parseReader(InputStreamReader(app.assets.open("environment_config.json"))).asJsonObject
        environment.addProperty("gatewayUrl", gateway.url)
        environment.addProperty("servicesUrl", pas.baseUrl)
        environment.addProperty("passEnabled", passEnabled)
        middle.repository.configs = parser.fromJson(brand.toString(), Configs::class.java).apply {
            licenseeEnvironmentConfig = parser.fromJson(environment.toString(), LicenseeEnvironmentConfig::class.java)
        }
    }

    private fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; events: $events")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** The next login event after Loading (the events come on the main thread). */
    private fun nextEvent(): LoginEvent {
        idleUntil("a login event") { events.any { it.loginState != LoginState.Loading } }
        val event = events.first { it.loginState != LoginState.Loading }
        // Drops the returned event and everything before it, so the next call sees only later
        // events.
        events.subList(0, events.indexOf(event) + 1).clear()
        return event
    }

    private fun assertEvent(state: LoginState, data: String? = null): LoginEvent = nextEvent().also {
        assertEquals(it.toString(), state, it.loginState)
        if (data != null) assertEquals(data, it.data)
    }

    /**
     * Waits by idling the main looper, and returns a failure as a Result instead of throwing it.
     */
    private fun <T> Single<T>.await(): Result<T> {
        val result = AtomicReference<Result<T>>()
        subscribe({ result.set(Result.success(it)) }, { result.set(Result.failure(it)) })
        idleUntil("a reply") { result.get() != null }
        return result.get()
    }

    private fun Completable.await(): Result<Unit> = toSingleDefault(Unit).await()

    private fun login(user: String = "ann", password: String = "secret1") {
        service.login(user, password, emptyMap())
        assertEvent(LoginState.LoggedIn)
    }

    @Test
    fun umsPasswordLoginGoesThroughTheWholeChainToLoggedIn() {
        service.login("ann", "wrong", emptyMap())
        // On the UMS path a wrong password and an unknown player give the same message.
        assertEvent(LoginState.Error, "Wrong username or password")
        service.login("nobody", "secret1", emptyMap())
        assertEvent(LoginState.Error, "Wrong username or password")
        assertFalse(service.userState.isLoggedIn)

        service.login("ann", "secret1", mapOf("ukey" to "k-1"))
        assertEvent(LoginState.LoggedIn)
        assertTrue(service.userState.isLoggedIn)
        assertEquals("ann", service.userState.userName)
        // The custom tokens passed to login are kept in the credentials.
        assertEquals("k-1", credentials.getCustomToken("ukey"))
        assertTrue(gateway.isTempToken("ann", credentials.getSessionToken()))
    }

    @Test
    fun pasPasswordLoginOffersTheBrokenGamesAndEndsTheirSessions() {
        configure(passEnabled = true)
        ann.brokenGames += "roulette"
        service.login("nobody", "secret1", emptyMap())
        assertEvent(LoginState.Error, "Unknown username")

        service.login("ann", "secret1", emptyMap())
        val loggedIn = assertEvent(LoginState.LoggedIn)
        assertEquals(listOf("roulette"), (loggedIn.brokenGames as BrokenGames).games.map { it.gameId })
        // The game sessions end after LoggedIn, so the test waits for them.
        idleUntil("the game sessions to end") { ann.killedWindowSessions == listOf("roulette") }
        // The PAS session now serves the other systems' tokens and the location checks.
        assertTrue(service.htmlTempToken.blockingGet().isNotEmpty())
        assertTrue(service.sendValidateLocation(longitude = -0.12, latitude = 51.5).velveTecData.transactionId.isNotEmpty())
    }

    @Test
    fun tempAndExternalTokensLogIn() {
        login()
        val tempToken = credentials.umsAuthToken
        service.loginByTempToken("ann", tempToken, emptyMap())
        assertEvent(LoginState.LoggedIn)
        service.loginByTempToken("ann", "forged", emptyMap())
        assertEvent(LoginState.Error, "Unknown token")

        // A token of the operator's Facebook-connect page is good for one login.
        val external = pasAccounts.issueExternalToken(ann)
        service.loginByExternalToken("ann", external, emptyMap())
        assertEvent(LoginState.LoggedIn)
        service.loginByExternalToken("ann", external, emptyMap())
        assertEvent(LoginState.Error, "Unknown token")
    }

    @Test
    fun facebookRegistrationThenLoginAcceptTheTermsAndLogIn() {
        configure(passEnabled = true)
        val fbAuth = FbAuthServer(pasAccounts, pas).start()
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(fbAuth.clientSslContext.socketFactory)
            // Keeps an access token from an earlier test from being used.
            AccessToken.setCurrentAccessToken(null)
            // The brand's Facebook-connect domain is a resource; the test points it at the stand-in.
            UserServiceImpl::class.java.getDeclaredField("facebook").apply { isAccessible = true }
                    .set(service, Facebook.getInstance(fbAuth.environment, middle.analytics, middle)!!.apply { init() })
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

            assertEquals(FB_USER, service.facebookRegistration(activity).await().getOrThrow().userName)
            service.loginViaFacebook(activity)
            assertTrue(assertEvent(LoginState.ShowTermsAndConditions).data.startsWith(pas.baseUrl + "/terms/"))
            service.acceptTermsAndConditions()
            assertEvent(LoginState.LoggedIn)
            assertEquals(FB_USER, service.userState.userName)
        } finally {
            fbAuth.stop()
        }
    }

    @Test
    fun declinedTermsKeepThePlayerOutAcceptedTermsLogIn() {
        service.login("bob", "hunter2", emptyMap())
        // With PAS off, the terms page comes from the gateway.
        assertEvent(LoginState.ShowTermsAndConditions, "https://127.0.0.1/terms/tc-2")
        // Declining the page logs the player out; the next login asks again.
        service.forceLogout()
        assertFalse(service.userState.isLoggedIn)
        service.login("bob", "hunter2", emptyMap())
        assertEvent(LoginState.ShowTermsAndConditions)
        service.acceptTermsAndConditions()
        assertEvent(LoginState.LoggedIn)
        // Acceptance is recorded at the gateway with the offered version.
        assertEquals("tc-2", gateway.account("bob").acceptedTerms)
    }

    @Test
    fun aSkippedTermsDialogAcceptsTheTermsAtOnce() {
        configure(passEnabled = false, skipTermsDialog = true)
        service.login("bob", "hunter2", emptyMap())
        assertEvent(LoginState.LoggedIn)
        assertEquals("tc-2", gateway.account("bob").acceptedTerms)
    }

    @Test
    fun aFailedLoginResumedAfterPasMessagesIsAnErrorEvent() {
        configure(passEnabled = true)
        ann.pendingMessages += "Hello"
        // Every temp token is refused, so the login resumed after the PAS messages fails.
        gateway.trustedTempTokens = { _, _ -> false }
        val errors = CopyOnWriteArrayList<Throwable>()
        // Errors that reach no subscriber go to this handler; the test expects none from the
        // resumed login.
        RxJavaPlugins.setErrorHandler { errors += it }
        try {
            service.login("ann", "secret1", emptyMap())
            assertEvent(LoginState.Error)
            // Gives a late error time to reach the handler before it is reset.
            Thread.sleep(200)
        } finally {
            // Reset in finally so the handler can't reach other tests.
            RxJavaPlugins.reset()
        }
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun cookieLoginRestoresTheSessionOfAnEarlierRun() {
        configure(passEnabled = true)
        login()
        // The next run of the app has only the stored cookies.
        middle.repository.userInfo.setLoggedOut()
        credentials.reset()
        service.loginWithCookies("ann", emptyMap())
        assertEvent(LoginState.LoggedIn)
        assertTrue(pas.isUmsToken("ann", credentials.umsAuthToken))
    }

    @Test
    fun reLoginAfterAReconnectStartsANewSession() {
        login()
        val session = credentials.umsToken
        // The reconnect drops the session, so reLogin must start a new one with a new token.
        middle.network.forceReconnect().andThen(service.reLogin()).await().getOrThrow()
        assertEvent(LoginState.LoggedIn)
        assertNotEquals(session, credentials.umsToken)
        assertTrue(service.userState.isLoggedIn)
    }

    @Test
    fun forgottenUsernameAndPasswordAndPasswordChange() {
        assertEquals("Unknown e-mail or birth date", service.restoreUsername("1990-01-02", "nobody@example.com").await().exceptionOrNull()!!.message)
        service.restoreUsername("1990-01-02", "ann@example.com").await().getOrThrow()

        configure(passEnabled = true)
        service.forgotPassword("ann", "2000-01-01", "ann@example.com")
        assertEvent(LoginState.Error, "No player matches these details")
        service.forgotPassword("ann", ann.birthDate, ann.email)
        assertEvent(LoginState.ForgotPasswordSuccessResponse)

        ann.passwordExpired = true
        service.login("ann", "secret1", emptyMap())
        // An expired password asks for a reset; the change then logs in and stores the new
        // password.
        assertEvent(LoginState.NeedToResetPassword)
        service.changePassword("secret1", "secret2")
        assertEvent(LoginState.LoggedIn)
        assertEquals("secret2", ann.password)
    }

    @Test
    fun logoutForcedLogoutAndTheServersLogoutAllEndTheSession() {
        login()
        service.logout()
        assertEvent(LoginState.LoggedOut)
        assertFalse(service.userState.isLoggedIn)
        assertEquals("", credentials.loginName)

        login()
        gateway.forceLogout("ann")
        assertEvent(LoginState.LoggedOut)
        assertFalse(service.userState.isLoggedIn)

        login()
        service.forceLogout()
        assertEvent(LoginState.LoggedOut)
        assertFalse(middle.repository.userInfo.isLoggedIn)
    }

    @Test
    fun userStateLastLoginTokensAndBalance() {
        login()
        val firstLogin = gateway.account("ann").loginTime
        login()
        // After a second login, lastUserLogin reports the first login's time.
        assertEquals(firstLogin, service.lastUserLogin)
        assertTrue(service.nonIdToken.blockingGet().isNotEmpty())

        service.getRealGameBalance()
        idleUntil("the balance") { service.userState.totalBalance.isNotEmpty() }
        // Amounts are in minor units: 10_000 formats to text holding "100.00".
        assertEquals(service.formatMoney(10_000), service.userState.totalBalance)
        assertTrue(service.formatMoney(10_000).contains("100.00"))
        assertEquals("EUR", middle.repository.userInfo.balanceInfo.currencyId)
    }

    @Test
    fun errorPathsOfTheChain() {
        configure(passEnabled = true)
        ann.gamStopSelfExcluded = true
        service.login("ann", "secret1", emptyMap())
        assertEvent(LoginState.GamStopSelfExcluded, "You are self-excluded through GAMSTOP.")

        ann.gamStopSelfExcluded = false
        // No app version reaches Long.MAX_VALUE, so the server demands an update.
        pas.minVersionCode = Long.MAX_VALUE
        service.login("ann", "secret1", emptyMap())
        assertEvent(LoginState.ForceUpdate)
        assertFalse(service.userState.isLoggedIn)

        pas.minVersionCode = 0
        configure(passEnabled = false)
        gateway.close()
        // Waits for the drop so the login gets the no-internet message, not a connection error.
        idleUntil("the connection to drop") { !middle.network.isConnected }
        service.login("ann", "secret1", emptyMap())
        assertEvent(LoginState.Error, I18N.get("LOBBY_NO_INTERNET_MESSAGE"))
    }

    private companion object {
        /** The user name the Facebook-connect stand-in gives the test profile. */
        const val FB_USER = "SU100200300"
    }
}

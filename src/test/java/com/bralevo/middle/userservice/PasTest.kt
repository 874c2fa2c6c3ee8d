package com.bralevo.middle.userservice

import com.bralevo.middle.analytics.Analytics
import com.bralevo.middle.configmanager.ConfigJsonParser
import com.bralevo.middle.cookie.Cookies
import com.bralevo.middle.data.Repository
import com.bralevo.middle.data.SharedPreferencesDataSource
import com.bralevo.middle.frontend.multidomain.MultiDomain
import com.bralevo.middle.model.config.Configs
import com.bralevo.middle.model.config.LicenseeEnvironmentConfig
import com.bralevo.middle.network.NetworkConfiguration
import com.bralevo.middle.userservice.external.GamStopSelfExcludedException
import com.bralevo.middle.userservice.login.ChangePasswordException
import com.bralevo.middle.userservice.login.PasMessagesException
import com.bralevo.middle.userservice.login.TermsAndConditionsException
import com.bralevo.middle.userservice.pas.Pas
import com.bralevo.stubs.pas.PasServer
import com.bralevo.stubs.pas.StandInAccount
import com.bralevo.stubs.pas.StandInAccounts
import com.bralevo.unified.commons.model.LicenseeSettings
import com.bralevo.unified.commons.model.LoginCredentials
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The PAS path of the login, against the PAS stand-in. */
@RunWith(RobolectricTestRunner::class)
class PasTest {
    private val accounts = StandInAccounts()
    private val server = PasServer(accounts).start()
    private val context = RuntimeEnvironment.getApplication()
    private val parser = ConfigJsonParser()
    private val repository = Repository(SharedPreferencesDataSource(context, parser))
    private lateinit var player: StandInAccount

    @Before
    fun setUp() {
        repository.configs = Configs().apply {
            licenseeEnvironmentConfig = parser.fromJson("""{"casinoName":"bralevo","servicesUrl":"${server.baseUrl}","passEnabled":true}""",
                    LicenseeEnvironmentConfig::class.java)
            licenseeSettings = parser.fromJson("""{"gamstop_templates":["gamstop_self_excluded"]}""", LicenseeSettings::class.java)
        }
        // Starting on the server's terms version keeps the terms step out of tests that don't set
        // their own.
        player = accounts.add(StandInAccount("alice", "secret1")).apply { termsVersion = server.termsVersion }
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Cookies(context) keeps its cookies across instances, so passing one in stands for a later
     * run of the app.
     */
    private fun newPas(cookies: Cookies = Cookies(context)) =
            Pas(cookies, NetworkConfiguration(repository), MultiDomain(repository), repository, CredentialPolicy(), Analytics())

    /**
     * blockingAwait throws checked failures wrapped in a RuntimeException; this returns the cause
     * when there is one, else the exception itself.
     */
    private fun failure(action: () -> Unit): Throwable = try {
        action()
        // AssertionError is an Error, so the catch below lets it escape.
        throw AssertionError("expected a failure")
    } catch (e: RuntimeException) {
        if (e is AssertionError) throw e
        e.cause ?: e
    }

    @Test
    fun passwordLoginGivesTheUmsTokenAndRefusesWrongPasswordsAndUnknownPlayers() {
        val pas = newPas()
        // On the PAS path a wrong password and an unknown player give different messages.
        assertEquals("Wrong username or password", failure { pas.login("alice", "nope", "", "", "bb").blockingAwait() }.message)
        assertEquals("Unknown username", failure { pas.login("bob", "secret1", "", "", "bb").blockingAwait() }.message)
        val credentials = LoginCredentials()
        // Spaces around the name still log in.
        pas.login(" alice ", "secret1", "", "", "bb").andThen(pas.getAuthTokens(credentials)).blockingAwait()
        assertTrue(server.isUmsToken("alice", credentials.umsAuthToken))
        assertTrue(pas.htmlTempToken.blockingGet().isNotEmpty())
        pas.logout().blockingAwait()
        // After logout the token requests fail with PasException.
        assertTrue(failure { pas.cashierTempToken.blockingGet() } is Pas.PasException)
    }

    @Test
    fun termsMustBeAcceptedBeforeTheTokensAreGiven() {
        // An older accepted version makes the server ask for tc-2 at the token step, not at login.
        player.termsVersion = "tc-1"
        val pas = newPas()
        pas.login("alice", "secret1", "", "", null).blockingAwait()
        val terms = failure { pas.getAuthTokens(LoginCredentials()).blockingAwait() } as TermsAndConditionsException
        assertEquals("tc-2", terms.versionReference)
        assertTrue(terms.url.startsWith(server.baseUrl))
        pas.acceptTermsAndConditions().andThen(pas.getAuthTokens(LoginCredentials())).blockingAwait()
    }

    @Test
    fun refusalsCarryTheirReason() {
        player.gamStopSelfExcluded = true
        val gamStop = failure { newPas().login("alice", "secret1", "", "", null).blockingAwait() }
        assertTrue(gamStop is GamStopSelfExcludedException)
        assertEquals("You are self-excluded through GAMSTOP.", gamStop.message)

        player.gamStopSelfExcluded = false
        player.passwordExpired = true
        val pas = newPas()
        assertTrue(failure { pas.login("alice", "secret1", "", "", null).blockingAwait() } is ChangePasswordException)
        // A wrong old password is refused before the change.
        assertEquals("Wrong username or password", failure { pas.changePassword("alice", "bad", "secret2").blockingAwait() }.message)
        pas.changePassword("alice", "secret1", "secret2").andThen(pas.getAuthTokens(LoginCredentials())).blockingAwait()

        // Pending messages refuse the next login even with the right password.
        player.pendingMessages += "Welcome back"
        val messages = failure { newPas().login("alice", "secret2", "", "", null).blockingAwait() } as PasMessagesException
        assertEquals("Welcome back", messages.messages.single().message)
    }

    @Test
    fun aCookieLoginRestoresTheSessionOfAnEarlierRun() {
        newPas().login("alice", "secret1", "", "", null).blockingAwait()
        val cookies = Cookies(context)
        val credentials = LoginCredentials()
        val nextRun = newPas(cookies)
        // No login call here: the tokens come from the stored cookies alone.
        nextRun.setLoginWithCookies(true)
        nextRun.getAuthTokens(credentials).blockingAwait()
        assertTrue(server.isUmsToken("alice", credentials.umsAuthToken))

        // A logout's clear keeps the login cookie; turning fingerprint login off drops it.
        cookies.clear()
        newPas(cookies).apply { setLoginWithCookies(true) }.getAuthTokens(credentials).blockingAwait()
        cookies.removeFingerprintLoginCookies()
        cookies.clear()
        // Once both are gone the cookie login fails.
        assertTrue(failure { newPas(cookies).apply { setLoginWithCookies(true) }.getAuthTokens(credentials).blockingAwait() } is Pas.PasException)
    }

    @Test
    fun locationChecksAreRelayedToPas() {
        val pas = newPas()
        pas.login("alice", "secret1", "", "", null).blockingAwait()
        // Longitude comes before latitude; the first check gives a transaction id and no next
        // check-in.
        val first = pas.sendValidateLocation(-0.12, 51.5, null, null, null)
        val transactionId = first.velveTecData.transactionId
        assertNotNull(transactionId)
        assertEquals(0L, first.velveTecData.nextCheckIn)
        assertEquals(PasServer.NEXT_CHECK_MS, pas.sendValidateLocation(null, null, null, transactionId, "packet").velveTecData.nextCheckIn)
        assertNotNull(pas.sendValidateLocation(null, null, 608, null, null).velveTecData.license)
        assertEquals(1, pas.sendValidateLocation(null, null, 601, null, null).userErrors.userErrors.size)
    }
}

package com.bralevo.middle.features.velvetec

import android.location.LocationManager
import androidx.fragment.app.FragmentActivity
import com.bralevo.middle.analytics.Analytics
import com.bralevo.middle.configmanager.ConfigJsonParser
import com.bralevo.middle.cookie.Cookies
import com.bralevo.middle.data.Repository
import com.bralevo.middle.data.SharedPreferencesDataSource
import com.bralevo.middle.frontend.multidomain.MultiDomain
import com.bralevo.middle.location.LocationHelper
import com.bralevo.middle.model.config.Configs
import com.bralevo.middle.model.config.LicenseeEnvironmentConfig
import com.bralevo.middle.network.NetworkConfiguration
import com.bralevo.middle.network.NetworkImpl
import com.bralevo.middle.userservice.CredentialPolicy
import com.bralevo.middle.userservice.UserService
import com.bralevo.middle.userservice.pas.Pas
import com.bralevo.stubs.pas.PasServer
import com.bralevo.stubs.pas.StandInAccount
import com.bralevo.stubs.pas.StandInAccounts
import com.bralevo.ums.gateway.authentication.messages.UMSGW_StartWindowSessionResponse
import com.bralevo.unified.commons.dialogs.CommonDialogFragment
import com.bralevo.unified.commons.dialogs.CommonDialogs
import com.bralevo.unified.commons.model.UserState
import com.velvetec.VelveTecTests
import com.velvetec.VelveTecTests.fix
import com.velvetec.VelveTecTests.locationManager
import com.velvetec.client.ClientConfig
import com.velvetec.servers.GeoEngineServer
import com.velvetec.servers.TrueIpServer
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.observers.TestObserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/**
 * The logged-in player's location check, against the PAS, engine and TrueIp stand-ins. The user
 * service is the PAS client behind the UserService calls the helper makes.
 */
@RunWith(RobolectricTestRunner::class)
class VelveTecHelperTest {
    /**
     * Every account the PAS accepts comes from this list, so the setUp login and the per-test
     * flags act on the same player.
     */
    private val accounts = StandInAccounts()
    private val pas = PasServer(accounts).start()
    private val engine = GeoEngineServer()
    private val trueIp = TrueIpServer()
    /**
     * Tests change this account's geolocationRequired flag, and the PAS licence and area, to
     * choose how the check ends.
     */
    private val player = accounts.add(StandInAccount("alice", "secret1"))
    private lateinit var activity: FragmentActivity
    private lateinit var network: NetworkImpl
    private lateinit var helper: VelveTecHelper
    /**
     * When set, the PAS is stopped as soon as the helper sends a report to it, so that very report
     * fails.
     */
    private var stopPasAtErrorReport = false

    @Before
    fun setUp() {
        VelveTecTests.setUp()
        // A last known fix is already in place before onResume, so the helper sees a location from
        // its first check.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 40.2, -74.5, 12f))
        // The SDK must point at this test's engine and TrueIp servers before any check starts.
        ClientConfig.setServerUrls(engine.url, trueIp.url)
        val parser = ConfigJsonParser()
        val repository = Repository(SharedPreferencesDataSource(VelveTecTests.app, parser))
        // The check runs only because velvetec_enabled is set under the default regulation.
        repository.configs = parser.fromJson("""{"licenseeSettings":{},"regulations":{"default":{"velvetec_enabled":true}}}""", Configs::class.java)
        repository.configs.licenseeEnvironmentConfig = parser.fromJson("""{"servicesUrl":"${pas.baseUrl}","passEnabled":true}""",
                LicenseeEnvironmentConfig::class.java)
        val pasClient = Pas(Cookies(VelveTecTests.app), NetworkConfiguration(repository), MultiDomain(repository), repository,
                CredentialPolicy(), Analytics())
        // This is a real PAS login, so sendValidateLocation runs on a live session. blockingAwait
        // makes setUp fail if the login fails.
        pasClient.login("alice", "secret1", "", "", "bb").blockingAwait()
        val state = UserState(true, false, "alice", "1", "", emptyMap())
        // The dynamic proxy answers only the three UserService calls the helper makes. Any other
        // call throws, so a new dependency fails the tests instead of passing unseen.
        val userService = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(UserService::class.java)) { _, method, args ->
            when (method.name) {
                "getUserStateObservable" -> Observable.just(state)
                "getUserState" -> state
                "sendValidateLocation" -> {
                    // A non-null third argument marks an error report. The PAS is stopped before
                    // forwarding, so this call meets an unreachable server.
                    if (args[2] != null && stopPasAtErrorReport) pas.stop()
                    pasClient.sendValidateLocation(args[0] as Double?, args[1] as Double?, args[2] as Int?, args[3] as String?, args[4] as String?)
                }
                else -> throw UnsupportedOperationException(method.name)
            }
        } as UserService
        network = NetworkImpl(repository)
        helper = VelveTecHelper(userService, repository, CommonDialogs { _, _ -> }, LocationHelper(VelveTecTests.app), network)
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        helper.onResume(activity)
    }

    @After
    fun tearDown() {
        pas.stop()
        engine.close()
        trueIp.close()
    }

    /** Runs the Completable to its end, giving the device a GPS fix whenever the SDK scans. */
    private fun runToEnd(completable: Completable): TestObserver<Void> = completable.test().also { observer ->
        VelveTecTests.waitUntil(20) {
            shadowOf(locationManager).simulateLocation(fix("gps", 40.2, -74.5, 12f))
            observer.isTerminated
        }
    }

    /**
     * The single error must be a VelveTecException, otherwise the cast or single() fails the test.
     * Its nested errors are read by message.
     */
    private fun errorsOf(observer: TestObserver<Void>) = (observer.errors().single() as VelveTecException).errors.map { it.message }

    @Test
    fun noCheckNeededByPasEndsTheCheckWithoutTheEngine() {
        player.geolocationRequired = false
        runToEnd(helper.check()).assertComplete()
        assertEquals(emptyList<String>(), engine.requests)
    }

    @Test
    fun theEngineRefusesTheLicenceAndAnExpiredOneIsRenewedFirst() {
        // An expiry of 0 is already past, so the licence is renewed and sent again: two engine
        // requests, both refused.
        pas.licence = PasServer.licence(expiresAt = 0)
        val observer = runToEnd(helper.check())
        assertEquals(listOf("Your location could not be checked (error 607)"), errorsOf(observer))
        assertEquals(listOf("geo_req", "geo_req"), engine.requests)
    }

    @Test
    fun anUnreachablePasFailsTheCheck() {
        // At the engine's error report, then at the location's.
        stopPasAtErrorReport = true
        runToEnd(helper.check()).assertError { (it.cause ?: it) is java.io.IOException }
        runToEnd(helper.check()).assertError { (it.cause ?: it) is java.io.IOException }
        // The second check fails at the PAS before reaching the engine, so only the first request
        // is logged.
        assertEquals(listOf("geo_req"), engine.requests)
    }

    @Test
    fun playerErrorsFromPasEndTheCheck() {
        // The fix at 40.2, -74.5 lies outside this box, so the PAS rejects the player and the
        // engine is never asked.
        pas.licensedArea = doubleArrayOf(49.9, -8.2, 60.9, 1.8)
        assertEquals(listOf("Play is not allowed from your location"), errorsOf(runToEnd(helper.check())))
        assertEquals(emptyList<String>(), engine.requests)
    }

    @Test
    fun switchedOffLocationEndsTheCheckWithTheLocalizedMessage() {
        // With location off, the check fails locally and no engine request is made.
        shadowOf(locationManager).setLocationEnabled(false)
        runToEnd(helper.check()).assertErrorMessage("Please allow location access to play.")
        assertEquals(emptyList<String>(), engine.requests)
    }

    @Test
    fun aWindowSessionStartRechecksSilentlyAfterAPauseAndShowsTheErrors() {
        player.geolocationRequired = false
        runToEnd(helper.check()).assertComplete()
        helper.onPause()
        helper.onResume(activity)
        // The area changes only after the first check passed, so only the silent recheck fails.
        pas.licensedArea = doubleArrayOf(49.9, -8.2, 60.9, 1.8)
        // The recheck is started by this gateway event, not by a call to check().
        network.networkManager.connector.eventManager.dispatchEvent(UMSGW_StartWindowSessionResponse())
        VelveTecTests.waitUntil { activity.supportFragmentManager.findFragmentByTag(CommonDialogs.TAG_LOCATION) != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag(CommonDialogs.TAG_LOCATION) as CommonDialogFragment
        // Each error is shown on its own line, each ending in a newline.
        assertEquals("Play is not allowed from your location\n", dialog.requireArguments().getString(CommonDialogFragment.ARG_MESSAGE))
    }

    @Test
    fun realMoneyLaunchWaitsForTheLocationDialog() {
        // A launch stays pending until setDialogResult answers the dialog.
        val launch = helper.showDialogIfNeeded().test()
        VelveTecTests.idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(CommonDialogs.TAG_LOCATION))
        assertFalse(launch.isTerminated)
        helper.setDialogResult(true)
        launch.assertComplete()

        // Each launch waits for its own answer. A refusal fails it with VelveTecException.
        val refused = helper.showDialogIfNeeded().test()
        helper.setDialogResult(false)
        refused.assertError(VelveTecException::class.java)
    }
}

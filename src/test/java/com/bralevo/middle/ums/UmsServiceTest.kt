package com.bralevo.middle.ums

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.bralevo.middle.MiddleLayer
import com.bralevo.middle.data.Repository
import com.bralevo.middle.model.config.Configs
import com.bralevo.middle.model.config.LicenseeEnvironmentConfig
import com.bralevo.stubs.gateway.UmsGateway
import com.bralevo.unified.commons.model.message.WaitingMessage
import com.bralevo.unified.commons.model.message.WaitingMessageType
import com.google.gson.Gson
import com.google.gson.JsonParser
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.observers.TestObserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class UmsServiceTest {
    /**
     * The gateway starts when the test is constructed and is closed in tearDown.
     */
    private val gateway = UmsGateway().start()
    private lateinit var repository: Repository
    private lateinit var ums: UmsService
    private val credentials get() = repository.userInfo.loginCredentials

    @Before
    fun setUp() {
        val middle = MiddleLayer(RuntimeEnvironment.getApplication())
        repository = middle.repository
        // The bundled environment config, pointed at the stand-in gateway.
        val environment = JsonParser.parseReader(InputStreamReader(RuntimeEnvironment.getApplication().assets.open("environment_config.json"))).asJsonObject
        // Only gatewayUrl is overridden. The rest of the bundled environment config is used as is.
        environment.addProperty("gatewayUrl", gateway.url)
        repository.configs = Configs().apply { licenseeEnvironmentConfig = Gson().fromJson(environment, LicenseeEnvironmentConfig::class.java) }
        ums = middle.umsService
        // The network check must finish before any UMS call is made.
        middle.network.checkNetworkConnection().blockingAwait()
    }

    @After
    fun tearDown() = gateway.close()

    /** Waits for the Single, running the main looper its results are observed on. */
    private fun <T> Single<T>.settle(): TestObserver<T> {
        val observer = test()
        // After 5 s the observer is returned unsettled, so the asserts fail instead of hanging.
        val end = System.currentTimeMillis() + 5000
        while (observer.valueCount() + observer.errorCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives the gateway and network threads time to deliver.
            Thread.sleep(5)
        }
        return observer
    }

    /**
     * Fails on an error. With no value at all, values()[0] throws.
     */
    private fun <T> Single<T>.get(): T = settle().assertNoErrors().values()[0]

    /**
     * The Completable is turned into a Single so settle works. errors()[0] throws if it completed.
     */
    private fun Completable.error(): Throwable = toSingleDefault(Unit).settle().errors()[0]

    /**
     * The repository's credentials object is changed in place, so later calls see this login.
     */
    private fun login(user: String = "ann", password: String = "secret1") {
        credentials.loginName = user
        credentials.password = password
        ums.loginWithPassword(credentials).toSingleDefault(Unit).get()
    }

    @Test
    fun passwordLoginGivesASessionTokenAndAWrongPasswordFails() {
        // A wrong password fails even with no session open.
        assertEquals("Wrong username or password", ums.loginWithPassword(credentials.apply {
            loginName = "ann"; password = "wrong" }).error().message)
        login()
        assertTrue(credentials.umsToken.isNotBlank())
    }

    @Test
    fun tempTokensAreIssuedForTheSessionAndDieWithTheLogout() {
        login()
        val tokens = listOf(ums.getNonIdToken(credentials).get(), ums.cashierTempToken.get(), ums.live2Token.get())
        // Each kind of temporary token is different.
        assertEquals(3, tokens.distinct().size)
        ums.logout().toSingleDefault(Unit).get()
        // The logout ends the session: its tokens become unknown and a second logout fails.
        assertEquals("Unknown session token", ums.getNonIdToken(credentials).settle().errors()[0].message)
        assertEquals("Not logged in", ums.logout().error().message)
    }

    @Test
    fun serverTimeAndOffsets() {
        login()
        assertTrue(Math.abs(ums.liveServerTime.get().time - System.currentTimeMillis()) < 2000)
        assertTrue(Math.abs(ums.serverTimeOffset.get()) < 2000)
        // Example: a login time one hour back in the default time zone gives an offset near 3 600
        // 000 ms, within 2000 ms.
        credentials.loginTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(Date(System.currentTimeMillis() - 3_600_000))
        assertTrue(Math.abs(ums.serverTimeLoginOffset.get() - 3_600_000) < 2000)
    }

    @Test
    fun playerInfoAndLoginInfoComeFromTheAccount() {
        // Player info fails before any login.
        assertTrue(ums.getPlayerInfo().settle().errors()[0] is Exception)
        login()
        // The time of the first login comes back as previousLoginTime after the second.
        val firstLogin = ums.getPlayerLoginInfo().get().loginTime
        login()
        assertEquals("EUR", ums.getPlayerInfo().get().currency)
        val info = ums.getPlayerLoginInfo().get()
        assertEquals("ann", info.username)
        assertEquals(firstLogin, info.previousLoginTime)
    }

    @Test
    fun bonusDialogIsAnsweredAndCredited() {
        login()
        val bonus = ums.getWaitingMessages(WaitingMessageType.BONUS).get().single() as WaitingMessage
        assertEquals("bonusConfirmation", bonus.type)
        // Two waiting messages in all, one of which is the bonus.
        assertEquals(2, ums.getWaitingMessages().get().size)
        ums.sendBonusMessageResponse(bonus.id!!, UmsGateway.ACCEPT)
        val end = System.currentTimeMillis() + 5000
        // Polls for up to 5 s until the accepted bonus leaves the waiting list.
        while (ums.getWaitingMessages(WaitingMessageType.BONUS).get().isNotEmpty() && System.currentTimeMillis() < end) Thread.sleep(5)
        assertTrue(ums.requestBonusDetails(bonus.id!!).get().data.accepted)
        assertEquals("Unknown bonus", ums.requestBonusDetails("nope").settle().errors()[0].message)
    }

    @Test
    fun gameAdvisorAndPushRegistrationNeedALogin() {
        // Before login, the advisor fails with UmsNotAuthorizedException.
        assertTrue(ums.getGameAdvisorData("roulette").settle().errors()[0] is UmsNotAuthorizedException)
        assertEquals("Not logged in", ums.registerPushApplication("lobby", "dev1", "push1").settle().errors()[0].message)
        login()
        // The recommended games are every game except the one asked about.
        assertEquals(UmsGateway.GAMES - "roulette", ums.getGameAdvisorData("roulette").get().recommendedGames)
        // The registration id is built as "user/device".
        assertEquals("ann/dev1", ums.registerPushApplication("lobby", "dev1", "push1").get().registrationId)
    }
}

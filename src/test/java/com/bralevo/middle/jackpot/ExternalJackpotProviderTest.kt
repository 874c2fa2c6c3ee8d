package com.bralevo.middle.jackpot

import com.bralevo.middle.configmanager.ConfigJsonParser
import com.bralevo.middle.data.Repository
import com.bralevo.middle.data.SharedPreferencesDataSource
import com.bralevo.middle.data.games.GamesRepository
import com.bralevo.middle.frontend.multidomain.MultiDomain
import com.bralevo.middle.model.config.Configs
import com.bralevo.middle.model.config.LicenseeEnvironmentConfig
import com.bralevo.middle.userservice.LoginState
import com.bralevo.stubs.jackpot.JackpotServer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import io.reactivex.subjects.BehaviorSubject
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ExternalJackpotProviderTest {
    /**
     * This 60 is the interval used in the step arithmetic below.
     */
    private val server = JackpotServer(executeInterval = 60).start()
    private val scheduler = TestScheduler()

    @After
    fun tearDown() {
        server.stop()
        // Clears the scheduler handlers each test sets, so later tests run on real schedulers.
        RxJavaPlugins.reset()
    }

    private fun repository(): Repository {
        val context = RuntimeEnvironment.getApplication()
        val parser = ConfigJsonParser()
        // The real brand config is read from the module's assets, relative to the working
        // directory.
        val configs = File("src/main/assets/brand_config.json").bufferedReader().use { parser.fromJson<Configs>(it, Configs::class.java) }
        configs.licenseeEnvironmentConfig = parser.fromJson("""{"jackpotUrl":"${server.url}/jackpots"}""", LicenseeEnvironmentConfig::class.java)
        // The second provider's endpoint is read from uRLsConfig under this key.
        configs.uRLsConfig["skywind_jackpot"] = "${server.url}/skywind"
        return Repository(SharedPreferencesDataSource(context, parser)).also { it.configs = configs }
    }

    @Test
    fun pollsBothEndpointsTicksAndKeepsTheLastValuesWhenAPollFails() {
        // Computation work runs on the TestScheduler, so advanceTimeBy drives polls and ticks.
        // Trampoline makes the HTTP calls finish within that advance.
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val repository = repository()
        val provider = ExternalJackpotProvider(repository, GamesRepository(repository), MultiDomain(repository),
            RuntimeEnvironment.getApplication(), OkHttpClient())
        val manager = JackpotManagerImpl(BehaviorSubject.createDefault(LoginState.LoggedOut), listOf(provider))
        val observer = manager.getJackpotObservable().test()

        // After 5 s, tickCount is 5: one tick per second.
        scheduler.advanceTimeBy(5, TimeUnit.SECONDS)
        val first = observer.values().last().associateBy { it.jackpotId }
        assertEquals(setOf("mega", "daily", "sw_pot"), first.keys)
        val mega = first.getValue("mega")
        // The animation starts 1% below the amount and spreads the rest over (60 s + 60 s) of ticks.
        assertEquals((mega.jackpotAmount * 0.99).toLong(), mega.previousJackpotAmount)
        // Example: an amount of 12000 starts at 11880 and steps (12000 - 11880) / 120 = 1.0 per
        // tick.
        assertEquals((mega.jackpotAmount - mega.previousJackpotAmount) / 120.0, mega.step, 1e-9)
        assertEquals(5, mega.tickCount)

        // From now on every poll fails. The 60 s advance that follows covers a full poll interval.
        server.failing = true
        scheduler.advanceTimeBy(60, TimeUnit.SECONDS)
        val afterFailure = observer.values().last().associateBy { it.jackpotId }
        // The external pots keep their last values; the second provider caches nothing.
        assertEquals(setOf("mega", "daily"), afterFailure.keys)
        assertEquals(mega.jackpotAmount, afterFailure.getValue("mega").jackpotAmount)
        assertTrue(afterFailure.getValue("mega").step > 0)
        observer.assertNoErrors()
    }

    @Test
    fun theSecondProvidersPotsFollowTheLoggedInPlayersCurrency() {
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val repository = repository()
        val provider = ExternalJackpotProvider(repository, GamesRepository(repository), MultiDomain(repository),
            RuntimeEnvironment.getApplication(), OkHttpClient())
        val loginStates = BehaviorSubject.createDefault(LoginState.LoggedOut)
        val observer = JackpotManagerImpl(loginStates, listOf(provider)).getJackpotObservable().test()
        // The !! fails the test if the pot comes without a seed.
        val swSeed = { observer.values().last().single { it.jackpotId == "sw_pot" }.seedAmount!!.toLong() }

        scheduler.advanceTimeBy(1, TimeUnit.SECONDS)
        assertEquals(20_000L, swSeed())
        // The currency must be in balanceInfo before LoggedIn is emitted, since the change is read
        // from there.
        repository.userInfo.balanceInfo.currencyId = "GBP"
        loginStates.onNext(LoginState.LoggedIn)
        // The new seed appears only after advancing the test clock.
        scheduler.advanceTimeBy(30, TimeUnit.SECONDS)
        assertEquals(17_000L, swSeed())
    }
}

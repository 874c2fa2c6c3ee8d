package com.bralevo.game

import android.app.Activity
import android.os.Looper
import com.bralevo.game.download.GameDownloadInfoProvider
import com.bralevo.game.download.GameState
import com.bralevo.gameplatform.NCGamePlatform
import com.bralevo.unified.commons.GamesLobbyInterface
import com.bralevo.unified.commons.analytics.AnalyticsEvent
import com.bralevo.unified.commons.analytics.SimpleTracker
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.model.GameInfo
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.multiple.MultipleGamesActivity
import com.bralevo.unified.endTest
import com.bralevo.unified.multiple.MultipleGamesPlatform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.bralevo.stubs.pas.PasServer
import com.bralevo.stubs.pas.StandInAccounts
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class GameLaunchTest {
    private val events = ArrayList<String>()
    private val removed = ArrayList<String>()
    private val tracker = object : SimpleTracker {
        override fun sendEvent(event: AnalyticsEvent) {
            events += event.name
        }
    }

    @Before
    fun setUp() {
        // Only getAnalytics and removeGame answer. Every other member returns null, which throws
        // for a member with a primitive return type.
        val lobby = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GamesLobbyInterface::class.java)) { _, method, args ->
            when (method.name) {
                "getAnalytics" -> tracker
                "removeGame" -> removed.add(args[0] as String).let { null }
                else -> null
            }
        } as GamesLobbyInterface
        MultipleGamesPlatform.init(lobby)
        // Port 1 on the local host serves as the games base URL, so no real server is reached.
        NCGamePlatform.init(RuntimeEnvironment.getApplication(), lobby, "http://127.0.0.1:1/games", "b1")
    }

    @After
    fun end() = endTest()

    @Test
    fun htmlGameStartsOnceInTheGameScreenAndAnAbsentNativeGameIsRemoved() {
        val activity = Robolectric.setupActivity(Activity::class.java)
        val html = LaunchGameParams("fruits", isReal = true).apply { gameInfo = LobbyGameInfo("fruits", "Fruits", 3) }
        // Clears the 2 s start guard, which an earlier test may have set.
        allowGameStart()
        GameWrapperFactory.getGameWrapper(html.gameInfo!!).startGame(activity, html)
        // The second start falls within the 2 s guard, so only one game screen is expected.
        GameWrapperFactory.getGameWrapper(html.gameInfo!!).startGame(activity, html)
        val started = awaitStarted(activity)

        // take(1) checks only the first event; later events are not checked.
        assertEquals(listOf("game_start_html5_play_for_real"), events.take(1))
        assertEquals(MultipleGamesActivity::class.java.name, started.intent.component!!.className)
        assertEquals(10000, started.requestCode)
        // Nothing else was started, so the second start was ignored.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // Waits past the 2 s guard so the native game's start is not ignored.
        Thread.sleep(2100)
        val ngm = LaunchGameParams("roulette").apply { gameInfo = LobbyGameInfo("roulette", "Roulette", 2) }
        GameWrapperFactory.getGameWrapper(ngm.gameInfo!!).startGame(activity, ngm)
        // Removal comes off the main thread. Polls for up to 5 s, running the main looper every 20
        // ms so posted work, such as the toast, runs.
        val deadline = System.currentTimeMillis() + 5000
        while (removed.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The native game was never downloaded: the lobby is asked to remove it and the
        // unavailable message is shown.
        assertEquals(listOf("roulette"), removed)
        assertEquals(I18N["LOBBY_GAME_ERROR_GAME_UNAVAILABLE"], ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun nativeGameUpdateCheckWaitsForTheOutdatedPackagesThenInstallsThem() {
        val game = GameInfo("roulette", "Roulette", 2)
        val dir = NCGamePlatform.get().getGameDestinationDirectory("roulette").apply { mkdirs() }
        File(dir, NCGamePlatform.VERSIONS_FILE).writeText("table=1\nsounds=1\n")
        // Installed table=1 against the update's table=2 makes only table outdated; sounds is 1 in
        // both files.
        File(dir, NCGamePlatform.UPDATE_FILE).writeText("table=2\nsounds=1\n")
        val wrapper = GameWrapperFactory.getGameWrapper(game)

        GameDownloadInfoProvider.saveState("roulette", GameState.CheckingUpdate)
        // While checking, the downloaded packages leave the game waiting for the update rather
        // than installed.
        assertEquals(GameState.WaitingForUpdate, wrapper.onGameUpdateDownloaded(game, listOf("table", "sounds")))

        GameDownloadInfoProvider.saveState("roulette", GameState.WaitingForUpdate)
        val info = wrapper.createDownloadInfo(game)
        wrapper.prepareForDownloading(game, listOf("table", "sounds"))
        // Only the outdated package gets a URL: base URL, game id, then the package name with
        // ".zip".
        assertEquals(mapOf("table" to listOf("http://127.0.0.1:1/games/roulette/table.zip")),
            NCGamePlatform.get().createUpdateFilesMap("roulette", listOf("table", "sounds")))
        assertEquals(true, info.notRequiredFilesCanBeSkipped)
        assertEquals(GameState.Installed, wrapper.onGameUpdateDownloaded(game, listOf("table", "sounds")))
        // Once installed, the versions file holds the update's table=2.
        assertEquals("table=2", File(dir, NCGamePlatform.VERSIONS_FILE).readLines().first { it.startsWith("table") })
        assertEquals(listOf("roulette"), NCGamePlatform.get().getDownloadedGames().toBlocking().value())
    }

    @Test
    fun aNativeGameIsFetchedAsItsPackageThenCheckedForAnUpdateAndUpdated() {
        val pas = PasServer(StandInAccounts()).start()
        // The package holds its versions and a file named after its build.
        fun serve(version: Int, build: String) {
            // Each call replaces what the server hands out for roulettepro: its versions file and
            // a zip holding the same versions plus an empty entry named after the build.
            pas.gameFiles["roulettepro"] = mapOf(NCGamePlatform.VERSIONS_FILE to "roulettepro=$version\n".toByteArray(),
                "roulettepro.zip" to ByteArrayOutputStream().also { bytes ->
                    ZipOutputStream(bytes).use {
                        it.putNextEntry(ZipEntry(NCGamePlatform.VERSIONS_FILE)); it.write("roulettepro=$version\n".toByteArray())
                        // The entry is empty; only its name matters, since the folder listing
                        // shows which zip was unpacked.
                        it.putNextEntry(ZipEntry(build))
                    }
                }.toByteArray())
        }
        serve(1, "a")
        NCGamePlatform.init(RuntimeEnvironment.getApplication(), NCGamePlatform.get().lobby, pas.baseUrl + "/games", "b1")
        val game = LobbyGameInfo("roulettepro", "Roulette Pro", 2)
        val layer = GameLayer()
        val versions = File(NCGamePlatform.get().getGameDestinationDirectory("roulettepro"), NCGamePlatform.VERSIONS_FILE)
        fun updateAndAwait() {
            layer.updateGame(game, false)
            val deadline = System.currentTimeMillis() + 5000
            // Waits up to 5 s for Installed, running main-looper work every 20 ms. On timeout it
            // returns, and the asserts that follow report the state.
            while (layer.getGameState(game) != GameState.Installed && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        assertEquals(GameState.Non, layer.getGameState(game))

        updateAndAwait()
        assertEquals(listOf("roulettepro"), NCGamePlatform.get().getDownloadedGames().toBlocking().value())
        // The zip is unpacked into the game's folder: its versions file and entry "a".
        assertEquals(setOf(NCGamePlatform.VERSIONS_FILE, "a"), versions.parentFile!!.list()!!.toSet())

        // Installed: an update checks the server's versions and fetches only an outdated package.
        serve(1, "b")
        updateAndAwait()
        // The server still has version 1, so nothing is fetched and "b" never appears.
        assertEquals(setOf(NCGamePlatform.VERSIONS_FILE, "a"), versions.parentFile!!.list()!!.toSet())
        serve(2, "c")
        updateAndAwait()
        pas.stop()
        assertEquals("roulettepro=2", versions.readText().trim())
        // Version 2 makes the package outdated: "c" is unpacked next to "a", which stays.
        assertEquals(setOf(NCGamePlatform.VERSIONS_FILE, "a", "c"), versions.parentFile!!.list()!!.toSet())
    }
}

/** Lets the next game start: the lobby ignores one within 2 s of the last, which may be another test's. */
fun allowGameStart() = MultipleGamesPlatform::class.java.getDeclaredField("sLastGameStart").apply { isAccessible = true }.setLong(null, 0)

/** Runs [start] on the lobby screen and checks that the game's screen starts for [gameId] in the given mode. */
fun assertStartsGame(main: Activity, gameId: String, realMode: Boolean, start: () -> Unit) {
    // Reading nextStartedActivityForResult removes that entry, so this loop empties the queue and
    // awaitStarted sees only what start() starts.
    while (shadowOf(main).nextStartedActivityForResult != null) Unit // what the screen started before
    allowGameStart()
    start()
    val game = awaitStarted(main).intent
    assertEquals(MultipleGamesActivity::class.java.name, game.component!!.className)
    assertEquals(gameId, game.getStringExtra(MultipleGamesActivity.EXTRA_GAME_ID))
    // The default !realMode makes a missing extra fail the check instead of matching.
    assertEquals(realMode, game.getBooleanExtra(MultipleGamesActivity.EXTRA_REAL_MODE, !realMode))
}

/** Waits for the next screen that the activity starts (a game's, which starts off the main thread). */
fun awaitStarted(activity: Activity): org.robolectric.shadows.ShadowActivity.IntentForResult {
    // Each 20 ms round idles the main looper, then looks for a started screen. After 5 s with
    // none, the test fails.
    val deadline = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        // The getter removes the entry it returns, so each started screen is seen once.
        shadowOf(activity).nextStartedActivityForResult?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("no game screen started")
}

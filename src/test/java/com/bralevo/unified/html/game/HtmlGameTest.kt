package com.bralevo.unified.html.game

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import com.bralevo.middle.Lobby
import com.bralevo.game.TestUserGameService
import com.bralevo.game.testLobby
import com.bralevo.nativeclient.analytics.GameAnalytics
import com.bralevo.unified.R
import com.bralevo.unified.commons.analytics.AnalyticsEvent
import com.bralevo.unified.commons.analytics.SimpleTracker
import com.bralevo.unified.commons.dialogs.CommonDialogs
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.middle.model.config.Configs
import com.bralevo.nativeclient.view.ClockWidget
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.commons.model.GameInfo
import com.bralevo.unified.commons.model.LicenseeSettings
import com.bralevo.unified.commons.model.RegulationConfig
import com.bralevo.unified.commons.model.RegulationType
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.commons.model.UserInfo
import com.bralevo.unified.commons.webkit.UnifiedWebViewClient
import com.bralevo.unified.multiple.MultipleGamesActivity
import com.bralevo.unified.multiple.MultipleGamesPlatform
import com.bralevo.unified.endTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class HtmlGameTest {
    private val events = ArrayList<String>()
    private val requestedUrls = ArrayList<String>()
    /**
     * Both flags are read by the stubs at call time, so a test may change them before or after the
     * start.
     */
    private var answerUrls = true
    private var clockEnabled = false

    @After
    fun end() = endTest()

    @Before
    fun setUp() {
        (RuntimeEnvironment.getApplication() as LobbyApplication).middleLayer.repository.configs = Configs()
        GameAnalytics.init(object : SimpleTracker {
            override fun sendEvent(event: AnalyticsEvent) {
                events += event.name
            }
        })
        // The stub lobby answers each method by name with the lambda given here. args holds the
        // call's arguments.
        MultipleGamesPlatform.init(testLobby(mapOf(
            "getUserGameService" to { _ -> TestUserGameService() },
            "getCommonDialogs" to { _ -> CommonDialogs { _, _ -> } },
            "getLicenseeSettings" to { _ -> LicenseeSettings(htmlRegulationPanelAllowedGameTechnologies = setOf(GameInfo.GameTechnology.HTML)) },
            "getUserInfo" to { _ -> UserInfo() },
            "isClockEnable" to { _ -> clockEnabled },
            "isInGameClockEnabled" to { _ -> true },
            "getRegulationType" to { _ -> RegulationType.DEFAULT },
            "getClockWidget" to { args -> ClockWidget(args!![0] as Context) },
            "isSoundEnabled" to { _ -> true },
            "getUrl" to { args ->
                requestedUrls += args!![0] as String
                val template = "http://127.0.0.1:1/${args[0]}?game=${args[1]}&real=0&token={temptoken}"
                // {temptoken} is replaced only when the sixth argument is a map holding temptoken.
                // Otherwise the placeholder stays in the URL.
                val url = (args.getOrNull(5) as Map<*, *>?)?.get("temptoken")?.let { template.replace("{temptoken}", it.toString()) } ?: template
                // A Single that never emits stands for a URL request still pending when the
                // activity pauses.
                if (answerUrls) rx.Single.just(url) else rx.Observable.never<String>().toSingle()
            })))
    }

    private fun start(): ActivityController<MultipleGamesActivity> {
        val fruits = LobbyGameInfo("fruits", "Fruits", 3).apply { gameTechnology = GameInfo.GameTechnology.HTML }
        val intent = MultipleGamesActivity.createIntent(RuntimeEnvironment.getApplication(), LaunchGameParams("fruits", true).apply { gameInfo = fruits })
        return Robolectric.buildActivity(MultipleGamesActivity::class.java, intent).setup().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun page(message: String, activity: MultipleGamesActivity) {
        val webView = activity.findViewById<WebView>(R.id.html_game_webview)
        (shadowOf(webView).getJavascriptInterface(UnifiedWebViewClient.JS_INTERFACE) as UnifiedWebViewClient.JsInterface).postMessage(message)
        // The page's messages are decoded off the main thread.
        repeat(20) {
            // Twenty rounds of 10 ms give the decoder about 200 ms. Each idle runs whatever result
            // it has posted back.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun theGamePageLoadsForRealWithItsTokenShowsItsProgressAndIsAnsweredOnItsMessagesAndCommands() {
        val activity = start().get()
        val webView = activity.findViewById<WebView>(R.id.html_game_webview)
        val url = shadowOf(webView).lastLoadedUrl
        // The URL doubles as the failure message, so a mismatch shows what was loaded.
        assertTrue(url, url.startsWith("http://127.0.0.1:1/html5?game=fruits&real=1&token={htmltoken}"))
        assertTrue(url, url.contains("viewport=css") && url.contains("swipeUpOff="))
        val splash = activity.findViewById<View>(R.id.html_game_splash)
        assertEquals(View.VISIBLE, splash.visibility)

        page("{\"ID\":\"0301\",\"progress\":\"45\"}", activity)
        assertEquals(45, activity.findViewById<ProgressBar>(R.id.html_game_progress).progress)
        page("{\"ID\":\"0064\"}", activity)
        // Message 0064 is answered with 0401 carrying the lobby's sound setting.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("\"soundEnabled\":true, \"ID\":\"0401\""))
        page("{\"ID\":\"0060\"}", activity)
        assertEquals(View.GONE, splash.visibility)

        page("htcmd://goToCashier", activity)
        assertEquals("deposit", requestedUrls.last())
        val lobbyPage = shadowOf(activity).nextStartedActivity
        assertTrue(lobbyPage.getBooleanExtra(Lobby.EXTRA_PAGE_FROM_GAME, false))
        assertTrue(lobbyPage.getStringExtra(Lobby.EXTRA_PAGE_URL)!!.startsWith("http://127.0.0.1:1/deposit?game=fruits"))
        page("htcmd://portalEvent?event=jackpot_seen", activity)
        // game_launching_time is filtered out, so only the page and portal events are compared.
        assertEquals(listOf("page_visit_in_game", "jackpot_seen"), events.filter { it != "game_launching_time" })
    }

    @Test
    fun aUrlRequestCutByAPauseIsMadeAgainOnResume() {
        // The first URL request hangs. Answers are turned back on before the pause, so the request
        // made on resume completes. That gives two html5 requests.
        answerUrls = false
        val controller = start()
        answerUrls = true
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("html5", "html5"), requestedUrls)
        assertTrue(shadowOf(controller.get().findViewById<WebView>(R.id.html_game_webview)).lastLoadedUrl.contains("game=fruits"))
    }

    @Test
    fun theRegulationClockBarShowsOverTheGameWhenTheLicenseeAllowsItsTechnology() {
        (RuntimeEnvironment.getApplication() as LobbyApplication).middleLayer.repository.configs = Configs().apply {
            // The clock needs licensee settings and a regulation config for DEFAULT. The stub
            // lobby already allows HTML for the regulation panel.
            licenseeSettings = LicenseeSettings()
            regulations = mapOf(RegulationType.DEFAULT to RegulationConfig())
        }
        clockEnabled = true
        val activity = start().get()

        val clock = activity.findViewById<View>(R.id.html_game_root).let { root ->
            (0 until (root as android.view.ViewGroup).childCount).map { root.getChildAt(it) }.filterIsInstance<ClockWidget>().single()
        }
        assertEquals(View.VISIBLE, clock.visibility)
        assertEquals(View.VISIBLE, clock.findViewById<View>(R.id.text_clock).visibility)
    }
}

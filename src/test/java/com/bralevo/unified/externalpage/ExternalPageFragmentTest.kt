package com.bralevo.unified.externalpage

import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import android.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bralevo.middle.configmanager.ConfigJsonParser
import com.bralevo.middle.model.config.Configs
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.R
import com.bralevo.unified.commons.model.GameInfo
import com.bralevo.unified.commons.webkit.UnifiedWebViewClient
import com.bralevo.unified.dialogs.alert.AlertDialogFragmentSupport
import com.bralevo.unified.login.AfterLoginAction
import com.bralevo.unified.login.RunGameAfterLogin
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import com.bralevo.unified.endTest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import android.view.View
import android.provider.MediaStore
import androidx.lifecycle.Lifecycle
import android.widget.TextView
import com.bralevo.middle.userservice.UserServiceImpl
import com.bralevo.middle.userservice.facebook.Facebook
import com.bralevo.middle.waitingmessages.StandInServices
import com.bralevo.nativeclient.view.ClockWidget
import com.bralevo.stubs.pas.FbAuthServer
import com.bralevo.stubs.pas.PasServer
import com.bralevo.stubs.pas.StandInAccounts
import com.facebook.AccessToken
import com.google.gson.JsonParser
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.SimpleTimeZone
import java.util.TimeZone
import javax.net.ssl.HttpsURLConnection
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExternalPageFragmentTest {

    /**
     * Records every navigation request as a string, so tests can compare the whole sequence.
     */
    class Host : AppCompatActivity(), ExternalPageContract.Navigator {
        val calls = ArrayList<String>()
        override fun closeCurrentScreen() { calls.add("close") }
        override fun openUrlInBrowser(url: String) { calls.add("browser $url") }
        override fun goToMainScreen() { calls.add("main") }
        override fun handleWebViewScheme(url: String) { calls.add("scheme $url") }
        override fun showStandardLogin(afterLoginAction: AfterLoginAction?) {
            // A login that precedes a game appends that game's id.
            calls.add("standardLogin" + ((afterLoginAction as? RunGameAfterLogin)?.let { " " + it.gameId } ?: ""))
        }
        override fun showAutoLogin(username: String?, password: String?, temptoken: String?, externalToken: String?, extras: Bundle?) {
            calls.add("autoLogin $username $password $temptoken $externalToken")
        }
        override fun navigateToForceUpdateScreen() { calls.add("update") }
        override fun launchApp(checkMaintenancePage: Boolean) { calls.add("launchApp") }
        override fun showMenu() {}
        override fun showSearch(searchText: String?) {}
        override fun showLogin() { calls.add("login") }
        override fun showRegistration(gameInfo: GameInfo?) {}
        override fun showDeposit() {}
    }

    private val host = Robolectric.buildActivity(Host::class.java).setup().get()

    init {
        // The shared pictures folder lies in the external storage, as on a device; one storage for
        // all the tests, as the app's file provider keeps the folders it saw first.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE)
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE)
    }

    /**
     * Read on each use, so it follows the application of the test that is running.
     */
    private val middle get() = (RuntimeEnvironment.getApplication() as LobbyApplication).middleLayer

    @After
    fun end() = endTest()

    /** Shows the page; a null config keeps the configs the app has. */
    private fun open(page: ExternalPageFragment, config: String? = ""): WebView {
        // Replaces the configs with a minimal set. Extra members in config must start with a
        // comma, and the tests rely on a repeated key such as feature replacing the base one.
        if (config != null) middle.repository.configs = ConfigJsonParser().fromJson("""{"licenseeSettings":{},"licenseeEnvironmentConfig":{},"feature":{"autoLoginEnabled":true},
            "regulationType":"default","regulations":{"default":{"type":"default"}},
            "lobbyCommon":{"webview_navbar:external_page":{}}$config}""", Configs::class.java)
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        // The looper runs so the page has created and loaded its WebView before it is looked up.
        idle()
        // The WebView is added to the container at runtime, as its first child.
        return page.requireView().findViewById<android.view.ViewGroup>(R.id.externalPageWebViewContainer).getChildAt(0) as WebView
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper (the servers answer there) until [done]. */
    private fun until(what: String, done: () -> Boolean) {
        // The 20-second cap makes a server that never answers fail the test instead of hanging it.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            idle()
            // The sleep gives the server threads time to post their answers between looper runs.
            Thread.sleep(10)
        }
    }

    /** The page's client, as the page reaches it. */
    private fun client(webView: WebView) = shadowOf(webView).webViewClient as UnifiedWebViewClient

    @Test
    fun aPageOpensByUrlWithItsTitleAndOffersRetryOnAnError() {
        val page = ExternalPageFragment.forUrl("Terms", "http://127.0.0.1:9/terms")
        val webView = open(page)
        assertEquals("http://127.0.0.1:9/terms", shadowOf(webView).lastLoadedUrl)
        assertEquals("Terms", page.headerView.title)

        @Suppress("DEPRECATION")
        client(webView).onReceivedError(webView, -2, "offline", "http://127.0.0.1:9/terms")
        idle()
        val retry = page.childFragmentManager.findFragmentByTag(ExternalPageFragment.RETRY_DIALOG) as AlertDialogFragmentSupport
        (retry.dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf("close"), host.calls)
    }

    @Test
    fun pageCommandsLogInRenameTheScreenAndClose() {
        val page = ExternalPageFragment.forUrl("", "http://127.0.0.1:9/registration")
        val webView = open(page)
        val client = client(webView)

        assertTrue(client.shouldOverrideUrlLoading(webView, "htcmd://changeTitle?title=Welcome"))
        // registersuccess passes the username and temp token to auto login, leaving the password
        // and external token null.
        assertTrue(client.shouldOverrideUrlLoading(webView, "htcmd://registersuccess?username=ann&temptoken=t1"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "htcmd://close"))
        assertEquals("Welcome", page.headerView.title)
        assertEquals(listOf("autoLogin ann null t1 null", "close"), host.calls)
    }

    @Test
    fun thePagesUrlRulesHandOnSchemesSwallowBridgeUrlsAndLogOutOnASessionDrop() {
        val webView = open(ExternalPageFragment.forUrl("", "http://127.0.0.1:9/cashier"),
                ""","uRLsConfig":{"session_drop_down_redirect":"http://127.0.0.1:9/expired"}""")
        val client = client(webView)

        // A non-web scheme is handed to the host and consumed.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"))
        // Bridge URLs are consumed without reaching the host.
        assertTrue(client.shouldOverrideUrlLoading(webView, "wvjbscheme://__BRIDGE_LOADED__"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:9/next"))
        // A URL starting with the session-drop redirect is stopped even with a query, and it sends
        // the host to the main screen.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:9/expired?x=1"))
        assertEquals(listOf("scheme tel:123", "main"), host.calls)
    }

    @Test
    fun decliningTheTermsLogsOutAndClosesThePage() {
        val page = ExternalPageFragment.forUrl("", "http://127.0.0.1:9/page")
        open(page)

        page.showTermsAndConditions("http://127.0.0.1:9/tc")
        idle()
        val terms = page.childFragmentManager.fragments.filterIsInstance<AlertDialogFragmentSupport>().single()
        (terms.dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf("close"), host.calls)
    }

    @Test
    fun theFileChooserAsksForTheCameraThenOffersItAndACancelAnswersTheCallback() {
        val page = ExternalPageFragment.forUrl("", "http://127.0.0.1:9/upload")
        val webView = open(page, ""","feature":{"webviewFileChooserEnabled":true}""")
        val chrome = shadowOf(webView).webChromeClient!!
        val answers = ArrayList<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers.add(it) }

        // Without the camera permission the chooser is not shown, and the permission is requested
        // instead.
        assertFalse(chrome.onShowFileChooser(webView, callback, null))
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(host).lastRequestedPermission.requestedPermissions)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // With the permission granted, a chooser starts whose single extra intent is the camera.
        assertTrue(chrome.onShowFileChooser(webView, callback, null))
        val chooser = shadowOf(host).nextStartedActivityForResult
        val camera = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.action)

        // A cancel still answers the callback, with null.
        shadowOf(host).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(1, answers.size)
        assertNull(answers[0])
    }

    @Test
    fun theCameraSavesThroughTheFileProviderAndACancelWithNoChooserWaitingAnswersNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val page = ExternalPageFragment.forUrl("", "http://127.0.0.1:9/upload")
        val webView = open(page, ""","feature":{"webviewFileChooserEnabled":true}""")
        val answers = ArrayList<Array<Uri>?>()
        assertTrue(shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, ValueCallback<Array<Uri>> { answers.add(it) }, null))
        val chooser = shadowOf(host).nextStartedActivityForResult
        val camera = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        // A file URI handed to the camera app throws on Android 7 and later.
        assertEquals("content", camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.scheme)

        shadowOf(host).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        idle()
        // A second result with no chooser waiting is ignored, so the answer count stays at one.
        page.onActivityResult(ExternalPageFragment.FILECHOOSER_RESULTCODE, Activity.RESULT_CANCELED, null)
        assertEquals(1, answers.size)
    }

    @Test
    fun aPageWithoutNavigationShowsNoNavigationPanelWhenItHasAHistory() {
        val page = ExternalPageFragment.forSampleUrl("Help", "http://127.0.0.1:9/help", false)
        val webView = open(page)
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:9/help")
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:9/next")
        // Two history entries would allow going back, yet the panel stays hidden.
        client(webView).onPageFinished(webView, "http://127.0.0.1:9/next")
        idle()
        assertEquals(View.GONE, page.requireView().findViewById<View>(R.id.external_page_nav_panel).visibility)
    }

    @Test
    fun aStoppedPageRunsNoneOfItsCommandsAndAStartedOneEachOnce() {
        val page = ExternalPageFragment.forUrl("", "http://127.0.0.1:9/page")
        val webView = open(page)
        // setMaxLifecycle moves the page between states without removing it.
        fun lifecycle(state: Lifecycle.State) = host.supportFragmentManager.beginTransaction().setMaxLifecycle(page, state).commitNow()
        lifecycle(Lifecycle.State.CREATED)
        lifecycle(Lifecycle.State.RESUMED)
        lifecycle(Lifecycle.State.CREATED)
        // Commands sent while the page is stopped are dropped, not queued. After the resume, only
        // the later close shows, once.
        client(webView).shouldOverrideUrlLoading(webView, "htcmd://goToHomePage")
        client(webView).shouldOverrideUrlLoading(webView, "htcmd://close")
        assertEquals(emptyList<String>(), host.calls)
        lifecycle(Lifecycle.State.RESUMED)
        client(webView).shouldOverrideUrlLoading(webView, "htcmd://close")
        assertEquals(listOf("close"), host.calls)
    }

    @Test
    fun aStayOnPageLoginCommandLeavesNoLoginSubscriptionBehindAndACommandWithoutMessageIsIgnored() {
        val services = StandInServices { getAsJsonObject("feature").addProperty("autoLoginEnabled", true) }
        try {
            val page = ExternalPageFragment.forUrl("", "http://127.0.0.1:9/page")
            val webView = open(page, null)
            // A command without a message is consumed and does nothing.
            assertTrue(client(webView).shouldOverrideUrlLoading(webView, "htcmd://command"))
            client(webView).shouldOverrideUrlLoading(webView, "htcmd://command?message=" +
                    Uri.encode("""{"classId":6,"username":"ann","password":"secret1","stayOnPage":true}"""))
            until("the login") { middle.userService.userState.isLoggedIn }
            // Paused, the page no longer follows the login state.
            host.supportFragmentManager.beginTransaction().setMaxLifecycle(page, Lifecycle.State.STARTED).commitNow()
            // Once the page is paused, the logout must leave the host untouched.
            services.logout()
            idle()
            assertEquals(emptyList<String>(), host.calls)
        } finally {
            services.close()
        }
    }

    /** The clock of a page opened from a game shows, within the minute, the time [shiftMs] ahead of this device's. */
    private fun awaitClock(page: ExternalPageFragment, shiftMs: Int) {
        val clock = page.requireView().findViewById<ClockWidget>(R.id.clock_widget)
        assertEquals(View.VISIBLE, clock.visibility)
        val text = clock.findViewById<TextView>(R.id.text_clock)
        // HH:mm compares only to the minute. The test polls because the clock can update a little
        // later.
        until("the clock") { text.text.toString() == SimpleDateFormat("HH:mm").format(Date(System.currentTimeMillis() + shiftMs)) }
    }

    @Test
    fun aPageFromAGameShowsTheLocalTimeOrTheServersTime() {
        val local = ExternalPageFragment.forSampleUrl("Help", "http://127.0.0.1:9/help", true)
        open(local, ""","feature":{"showClockOnExternalPageFromGame":true},"licenseeSettings":{"show_local_time":true,"clock_time_format":"HH:mm"}""")
        assertEquals("Local time", local.requireView().findViewById<TextView>(R.id.timeLabel).text)
        awaitClock(local, 0)

        val services = StandInServices {
            getAsJsonObject("licenseeSettings").addProperty("custom_status_bar_enabled", true)
            getAsJsonObject("licenseeSettings").addProperty("clock_time_format", "HH:mm")
            add("feature", JsonParser.parseString("""{"showClockOnExternalPageFromGame":true}"""))
        }
        val zone = TimeZone.getDefault()
        try {
            services.login()
            // The clock takes the server's time only with this setting on.
            middle.settings.isServerTimeEnabled = true
            // The gateway tells the time of a zone five hours ahead of the one the app reads it in.
            TimeZone.setDefault(SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + FIVE_HOURS, "ahead"))
            val fromGame = ExternalPageFragment.forSampleUrl("Help", "http://127.0.0.1:9/help", true)
            open(fromGame, null)
            awaitClock(fromGame, FIVE_HOURS)
        } finally {
            // The default zone is shared by the whole JVM, so it is restored even when the test
            // fails.
            TimeZone.setDefault(zone)
            services.close()
        }
    }

    @Test
    fun aKRisePageIsToldTheUserStateAsksForALoginBeforeAGameAndClosesWithItsEvent() {
        val webView = open(ExternalPageFragment.forUrl("", "http://127.0.0.1:9/krise"), ""","feature":{"kriseEnabled":true},
            "lobbyLayoutContent":{"sections":{"order:sort":["new"],"new":{"type":"games","styleId":"grid","games":["roulette"]}}}""")
        val bridge = shadowOf(webView).getJavascriptInterface(UnifiedWebViewClient.POST_MESSAGE_INTERFACE) as UnifiedWebViewClient.PostMessageInterface
        fun post(message: String) { bridge.postMessage(message); idle() }

        post("""{"action":"userState"}""")
        // With no login, the page is told loggedIn is false.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("""window.nw.sendToCP({"action":"userState","loggedIn":false"""))
        // Opening a game while logged out asks for the standard login, carrying the game id.
        post("""{"action":"openGame","gameId":"roulette"}""")
        // The page action adds nothing to the calls, and the close afterwards logs an event
        // starting with map_closed.
        post("""{"action":"page","page":"map"}""")
        post("""{"action":"close"}""")
        assertEquals(listOf("standardLogin roulette", "close"), host.calls)
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.startsWith("map_closed") })
    }

    @Test
    fun aPageAskingForTheFacebookStatusGetsTheRegisteredPlayerOrNullWhenTheRegistrationFails() {
        val accounts = StandInAccounts()
        val pas = PasServer(accounts).start()
        val fbAuth = FbAuthServer(accounts, pas).start()
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(fbAuth.clientSslContext.socketFactory)
            // Clears any Facebook token left by an earlier test.
            AccessToken.setCurrentAccessToken(null)
            // The brand's Facebook-connect domain is a resource; the test points it at the stand-in.
            UserServiceImpl::class.java.getDeclaredField("facebook").apply { isAccessible = true }
                    .set(middle.userService, Facebook.getInstance(fbAuth.environment, middle.analytics, middle)!!.apply { init() })
            val webView = open(ExternalPageFragment.forUrl("", "http://127.0.0.1:9/register"), ""","feature":{"jsInterfaceEnabled":true}""")
            val js = shadowOf(webView).getJavascriptInterface(UnifiedWebViewClient.JS_INTERFACE) as UnifiedWebViewClient.JsInterface
            fun answer() = shadowOf(webView).lastEvaluatedJavascript ?: ""

            js.postMessage(ExternalPageFragment.ACTION_FB_LOGIN_STATUS)
            // Waits until the registered player's id appears in the page's answer.
            until("the registration") { answer().contains("SU100200300") }
            assertTrue(answer().contains(""""status":"success""""))
            // The same Facebook profile can't register twice.
            js.postMessage(ExternalPageFragment.ACTION_FB_LOGIN_STATUS)
            // A failed registration answers the page with null.
            until("the failed registration") { answer().endsWith("fbLoginStatusResult(null);") }
        } finally {
            fbAuth.stop()
            pas.stop()
        }
    }

    private companion object {
        /**
         * Five hours in milliseconds: 5 × 3,600,000 = 18,000,000, which fits in an Int.
         */
        const val FIVE_HOURS = 5 * 3600_000
        /**
         * Created once per class load, so every test shares one folder.
         */
        val STORAGE: java.nio.file.Path = java.nio.file.Files.createTempDirectory("storage")
    }
}

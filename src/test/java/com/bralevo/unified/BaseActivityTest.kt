package com.bralevo.unified

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralevo.game.download.GameState
import com.bralevo.gameplatform.NCGamePlatform
import com.bralevo.middle.configmanager.ConfigJsonParser
import com.bralevo.middle.deeplink.DeepLinkHelper
import com.bralevo.middle.model.config.Configs
import com.bralevo.middle.model.config.LicenseeEnvironmentConfig
import com.bralevo.unified.chat.ChatFragment
import com.bralevo.middle.waitingmessages.StandInServices
import com.bralevo.stubs.gateway.UmsGateway
import com.bralevo.stubs.pas.PasServer
import com.bralevo.stubs.pas.StandInAccounts
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.commons.webkit.ExternalPageParams
import com.bralevo.unified.dialogs.alert.AlertDialogFragmentSupport
import com.bralevo.unified.externalpage.ExternalPageFragment
import com.bralevo.unified.commons.game.GameTourModel
import com.bralevo.unified.gamedetails.GameDetailsActivity
import com.bralevo.unified.gametour.GameTourFragment
import com.bralevo.unified.main.MainScreenFragment
import com.bralevo.unified.splashscreen.SplashScreenActivity
import com.bralevo.unified.submenu.SubmenuFragment
import com.bralevo.unified.promotions.PromotionsFragment
import com.bralevo.unified.update.UpdateActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as LobbyApplication
    private val middle get() = app.middleLayer

    @After
    fun end() = endTest()

    /** Loads the bundled configs, with the test's brand keys merged in, as the splash does. */
    private fun configs(brandKeys: String = "{}") {
        fun asset(name: String) = JsonParser.parseString(app.assets.open(name).bufferedReader().readText()).asJsonObject
        val brand = asset("brand_config.json")
        for ((key, value) in JsonParser.parseString(brandKeys).asJsonObject.entrySet()) {
            val old = brand.get(key)
            // A key present as an object on both sides is merged one level deep, so the test
            // changes only its own sub-keys. Any other key replaces the bundled value whole.
            if (old is JsonObject && value is JsonObject) value.entrySet().forEach { (k, v) -> old.add(k, v) } else brand.add(key, value)
        }
        val parser = ConfigJsonParser()
        val configs = parser.fromJson<Configs>(brand, Configs::class.java)
        // The environment config comes from its own asset and is set onto the parsed brand
        // configs.
        configs.licenseeEnvironmentConfig = parser.fromJson(asset("environment_config.json"), LicenseeEnvironmentConfig::class.java)
        // Set before any activity is built. Without configs, MainActivity goes to the splash
        // instead.
        middle.repository.configs = configs
    }

    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Each call takes the next started intent in order and gives null once none are left.
     */
    private fun started(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    private fun alerts(activity: MainActivity) =
            activity.supportFragmentManager.fragments.filterIsInstance<AlertDialogFragmentSupport>()

    @Test
    fun aLobbyScreenOpenedBeforeTheConfigsGoesToTheSplashKeepingTheDeepLink() {
        val link = Uri.parse("bralevo://game/roulette")
        val intent = Intent(DeepLinkHelper.ACTION_DEEP_LINK_OPEN, link).putExtra(DeepLinkHelper.EXTRA_EXTERNAL_DEEP_LINK_SOURCE, false)
        // Only create(): the activity hands off to the splash and finishes inside onCreate.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).create().get()

        val splash = started(activity)
        assertTrue(activity.isFinishing)
        assertEquals(SplashScreenActivity::class.java.name, splash.component!!.className)
        assertEquals(link, splash.data)
        assertEquals(DeepLinkHelper.ACTION_DEEP_LINK_OPEN, splash.action)
        assertFalse(DeepLinkHelper.isExternalDeepLinkSource(splash))
        // Coming back to the splash does not replay its video.
        assertFalse(splash.getBooleanExtra("playSplashVideoExtra", true))
    }

    @Test
    fun theLobbyListsTheContentsGamesAndATileOpensItsDetails() {
        configs()
        val activity = main()
        val list = activity.findViewById<ViewGroup>(R.id.content_layout).getChildAt(0) as RecyclerView
        list.measure(0, 0)
        // A RecyclerView has no children until it is measured and laid out; 1000×2000 fits all
        // seven tiles.
        list.layout(0, 0, 1000, 2000)
        val tiles = (0 until list.childCount).map { list.getChildAt(it) as TextView }
        // "roulette" appears twice because the list keeps duplicate games in content order.
        assertEquals(listOf("roulette", "roulettepro", "roulette", "blackjack", "livebaccarat", "sgaslots", "zeus"), tiles.map { it.text.toString() })
        tiles.last().performClick()
        val details = started(activity)
        assertEquals(GameDetailsActivity::class.java.name, details.component!!.className)
    }

    @Test
    fun theClockBarTakesTheStatusBarOnlyWhenTheLicenseeDrawsItsOwn() {
        configs("""{"licenseeSettings":{"custom_status_bar_enabled":false}}""")
        assertEquals(View.GONE, main().findViewById<View>(R.id.time_view).visibility)

        // The bundled brand draws its own bar and styles the header.
        configs()
        val activity = main()
        // The window goes fullscreen only because the brand draws its own status bar.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.time_view).visibility)
        // Logged out: the clock without the session timer.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.time_status_session_timer).visibility)
    }

    @Test
    fun underDkTheSessionTimerCountsFromTheLoginTimeByTheServersClock() {
        val services = StandInServices(brandChanges = {
            addProperty("regulationType", "dk")
            add("regulations", JsonParser.parseString("""{"dk":{"type":"dk"}}"""))
        })
        try {
            middle.settings.isAgeVerified = true
            services.login()
            middle.repository.userInfo.loginCredentials.loginTime =
                    SimpleDateFormat(UmsGateway.TIME, Locale.UK).format(Date(System.currentTimeMillis() - 3_600_000))
            val timer = main().findViewById<TextView>(R.id.time_status_session_timer)
            // Polls because the server's clock offset arrives asynchronously. An hour since login
            // reads "01:00:xx".
            services.idleUntil("the server's offset") { timer.text.startsWith("01:00:") }
        } finally {
            services.close()
        }
    }

    @Test
    fun theFirstStartAsksTheAgeThenTheGdprAndTheDispatcherRecordsThemAndSharesTheApp() {
        configs()
        val activity = main()
        // The first start asks the age; Yes records it and brings the privacy notice.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(middle.settings.isAgeVerified)
        assertEquals(I18N.get("LOBBY_POPUP_GDPR_MESSAGE"), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // Calls the dispatcher as the privacy dialog's button would, with request 52 and button
        // 107.
        activity.onAlertButtonClicked(52, 107, null)
        assertTrue(middle.settings.isGdprVerified)
        // Once answered, the lobby doesn't ask again.
        assertNull(main().supportFragmentManager.findFragmentByTag("ageCheck"))

        // Request 50 shares the app through a chooser that wraps an ACTION_SEND intent.
        activity.onAlertButtonClicked(50, 107, null)
        val chooser = started(activity)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }

    @Test
    fun urlsOpenInTheBrowserTheirSchemeAppOrAnInAppPage() {
        configs()
        val activity = main()
        activity.openUrlInBrowser("https://example.com/")
        assertEquals(Uri.parse("https://example.com/"), started(activity).data)
        activity.handleWebViewScheme("tel:123")
        assertEquals(Uri.parse("tel:123"), started(activity).data)
        // A device without an app for the scheme (no SMS app): the page stays, nothing starts.
        shadowOf(app).checkActivities(true)
        activity.handleWebViewScheme("sms:123")
        // The check is turned off again so that later starts are recorded as usual.
        shadowOf(app).checkActivities(false)
        assertNull(shadowOf(activity).nextStartedActivity)

        activity.openUrl(ExternalPageParams("http://127.0.0.1/page"), false)
        ShadowLooper.idleMainLooper()
        // An in-app page replaces the content area rather than starting an activity.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.content_layout) is ExternalPageFragment)
    }

    @Test
    fun theDepositOpensTheNativeCashierSubmenu() {
        configs("""{"feature":{"nativeCashierSubmenuEnabled":true},"menuConfig":{"cashierSubmenuStyle":{}}}""")
        val activity = main()
        activity.showDeposit()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.content_layout) is SubmenuFragment)
    }

    /** The rows of the menu that the activity shows. */
    private fun menuRows(activity: MainActivity): List<View> {
        activity.showMenu()
        ShadowLooper.idleMainLooper()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        // A view holder exists only for a laid-out row, so the list is measured and laid out
        // first.
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun View.name() = findViewById<TextView>(R.id.submenu_item_name).text.toString()

    @Test
    fun theChatAndItsMenuItemAreThereOnlyForTheBrandsOwnChat() {
        configs("""{"licenseeSettings":{"chat_type":"None"}}""")
        val none = main()
        none.openChat()
        ShadowLooper.idleMainLooper()
        assertNull(none.supportFragmentManager.findFragmentByTag("chatFragment"))
        // With chat_type None, both the chat screen and its menu item are absent.
        assertFalse("Chat" in menuRows(none).map { it.name() })

        configs("""{"licenseeSettings":{"chat_type":"Bralevo"}}""")
        val activity = main()
        menuRows(activity).single { it.name() == "Chat" }.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("chatFragment") is ChatFragment)
    }

    @Test
    fun theMenuShowsTheBrandsItemsAndAnItemRunsItsAction() {
        configs()
        val activity = main()
        val rows = menuRows(activity)
        assertEquals(listOf("Promotions", "Game tour", "Deposit", "Chat", "Share the app", "Map and shop", "Settings"), rows.map { it.name() })

        rows[0].performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.content_layout) is PromotionsFragment)
        // The rows are fetched again because menuRows reopens the menu.
        menuRows(activity)[1].performClick()
        ShadowLooper.idleMainLooper()
        val tour = activity.supportFragmentManager.findFragmentById(R.id.content_layout) as GameTourFragment
        // The tour gets the suggested games from the bundled brand.
        assertEquals(listOf("roulette", "roulettepro"), (tour.requireArguments().getSerializable("gameTour") as GameTourModel).suggestedGames)
    }

    @Test
    fun aPageOfAGameShowsItsOwnClockInPlaceOfTheClockBar() {
        configs()
        middle.lobby.openGamePage(app, "Help", "http://127.0.0.1:9/help")
        // openGamePage starts the activity from the application, so the intent is taken from the
        // app's shadow.
        val activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.time_view).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.clock_widget).visibility)
    }

    @Test
    fun aForcedUpdateOpensTheUpdateScreenAndARestartGoesThroughTheSplash() {
        configs()
        val activity = main()
        activity.navigateToForceUpdateScreen()
        val update = started(activity)
        assertEquals(UpdateActivity::class.java.name, update.component!!.className)
        assertTrue(update.getBooleanExtra("is_force", false))

        activity.launchApp(true)
        val splash = started(activity)
        assertEquals(SplashScreenActivity::class.java.name, splash.component!!.className)
        assertTrue(splash.getBooleanExtra("checkMaintenance", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aGameRunForRealThatIsNotInstalledShowsItsDetails() {
        configs()
        val activity = main()
        // The placeholder map is passed along with the game id.
        activity.runGameForReal("roulette", mapOf("{game_source}" to "deeplink"))
        // Read as a start-for-result so the request code can be checked.
        val details = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GameDetailsActivity::class.java.name, details.intent.component!!.className)
        assertEquals(MainActivity.REQUEST_GAME_DETAILS, details.requestCode)
    }

    @Test
    fun aFailedGameDownloadIsShownAndItsRetryDownloadsTheGame() {
        configs()
        val pas = PasServer(StandInAccounts()).start()
        NCGamePlatform.init(app, NCGamePlatform.get().lobby, pas.baseUrl + "/games", "b1")
        val game = LobbyGameInfo("roulettegold", "Roulette Gold", 2)
        val activity = main()
        // Downloads run off the main thread, so this polls real time while idling the main looper.
        // After 5 s it gives up and the assertions that follow fail.
        fun await(done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 5000
            while (!done() && System.currentTimeMillis() < deadline) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
        }

        // The PAS holds no files for the game yet, so the download fails, pauses and shows an
        // alert.
        middle.gameLayer.downloadGame(game, false)
        await { alerts(activity).isNotEmpty() }
        assertEquals(GameState.Paused, middle.gameLayer.getGameState(game))
        // A zip whose versions file lists roulettegold at 1 lets the retry install the game.
        pas.gameFiles["roulettegold"] = mapOf("roulettegold.zip" to ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry(NCGamePlatform.VERSIONS_FILE)); it.write("roulettegold=1\n".toByteArray()) }
        }.toByteArray())
        (alerts(activity).single().dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { middle.gameLayer.getGameState(game) == GameState.Installed }
        pas.stop()
        assertEquals(listOf("roulettegold"), NCGamePlatform.get().getDownloadedGames().toBlocking().value())
    }

    @Test
    fun withoutInternetAPageIsNotOpenedAndTheUserIsTold() {
        configs()
        val activity = main()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)

        activity.openUrl(ExternalPageParams("http://127.0.0.1/page"), false)
        ShadowLooper.idleMainLooper()
        // The main screen stays in the content area.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.content_layout) is MainScreenFragment)
        val alert = alerts(activity).single()
        assertEquals(I18N.get("LOBBY_NO_INTERNET_MESSAGE"), alert.requireArguments().getString(AlertDialogFragmentSupport.ARG_MESSAGE))
    }

    @Test
    fun theGatewaysWindowSessionNoticeIsAnsweredThroughTheLobby() {
        val services = StandInServices()
        try {
            middle.settings.isAgeVerified = true
            val activity = main()
            services.login()
            services.gateway.windowSessionNotice("Your session limit is near")
            services.idleUntil("the notice") { alerts(activity).isNotEmpty() }
            (alerts(activity).single().dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            services.idleUntil("the answer") { services.gateway.windowSessionAnswers.isNotEmpty() }
            // Each answer reads id/action/button.
            assertEquals(listOf("ws-1/confirm/accept"), services.gateway.windowSessionAnswers)
        } finally {
            services.close()
        }
    }

    @Test
    fun theGatewaysRealityCheckWaitsForTheLobbyAsksToContinueAndItsStopLogsOut() {
        // The bundled brand turns the lobby's reality check on; this player chose a reminder each second.
        val services = StandInServices(accounts = listOf(UmsGateway.Account("ann", "secret1", "ann@example.com", "1990-01-02", "EUR", 0,
                realityCheckSeconds = 1)))
        try {
            middle.settings.isAgeVerified = true
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            services.login()
            // While paused, a reminder falls due after 1 s, but no alert is shown.
            controller.pause()
            Thread.sleep(1500)
            ShadowLooper.idleMainLooper()
            assertTrue(alerts(controller.get()).isEmpty())
            // Resuming shows the reminder that was held back.
            controller.resume()
            fun answer(button: Int) {
                services.idleUntil("a reminder") { alerts(controller.get()).isNotEmpty() }
                (alerts(controller.get()).single().dialog as AlertDialog).getButton(button).performClick()
                ShadowLooper.idleMainLooper()
            }
            // Continue; the next reminder follows a second later.
            answer(AlertDialog.BUTTON_POSITIVE)
            // Continue: the next reminder comes; Stop ends the session.
            answer(AlertDialog.BUTTON_NEGATIVE)
            // Stop ends the session asynchronously.
            services.idleUntil("the logout") { !middle.repository.userInfo.isLoggedIn }
        } finally {
            services.close()
        }
    }
}

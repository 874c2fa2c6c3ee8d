package com.bralevo.unified.header

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.bralevo.middle.configmanager.ConfigJsonParser
import com.bralevo.middle.model.config.Configs
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.R
import com.bralevo.unified.commons.model.GameInfo
import com.bralevo.unified.header.subheader.LoginHeaderViewHolder
import com.bralevo.unified.header.subheader.SearchUserHeaderViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.widget.TextView
import com.bralevo.middle.model.config.LicenseeEnvironmentConfig
import com.bralevo.middle.waitingmessages.StandInServices
import com.google.gson.Gson
import java.util.TimeZone
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HeaderFragmentTest {

    /**
     * Each navigation call is written down by name, so tests can compare which screens opened and
     * in what order.
     */
    class Host : AppCompatActivity(), HeaderNavigator, ChatNavigator {
        val opened = ArrayList<String>()
        override fun showMenu() { opened.add("menu") }
        override fun showSearch(searchText: String?) { opened.add("search $searchText") }
        override fun showLogin() { opened.add("login") }
        override fun showRegistration(gameInfo: GameInfo?) { opened.add("registration") }
        override fun showDeposit() { opened.add("deposit") }
        override fun openChat() { opened.add("chat") }
    }

    /**
     * The presenter is a bare Any, so only the base header fragment's behaviour is exercised.
     */
    class Screen : HeaderFragment<Any, HeaderNavigator>() {
        override fun createPresenter(savedInstanceState: Bundle?): Any = Any()
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
                inflater.inflate(R.layout.view_header, container, false)

        class Builder : HeaderFragment.Builder<Screen>() {
            override fun createFragment() = Screen()
        }
    }

    /** Shows the screen; null styles keep the configs the app has. */
    private fun show(commonStyles: String?, build: Screen.Builder.() -> Unit = {}): Pair<Host, Screen> {
        // The styles are wrapped in lobbyCommon beside an empty licenseeSettings. For example,
        // "sub_header:login_header":{} becomes
        // {"licenseeSettings":{},"lobbyCommon":{"sub_header:login_header":{}}}. The configs are
        // replaced before the host and screen are built.
        if (commonStyles != null) (RuntimeEnvironment.getApplication() as LobbyApplication).middleLayer.repository.configs =
                ConfigJsonParser().fromJson("""{"licenseeSettings":{},"lobbyCommon":{$commonStyles}}""", Configs::class.java)
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val screen = Screen.Builder().apply(build).build()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        return host to screen
    }

    @Test
    fun theLoggedOutLobbyHeaderOffersLoginAndJoin() {
        // noSearch() is what leaves the search button GONE below.
        val (host, screen) = show(""""sub_header:login_header":{}""") { withBack().noSearch() }
        val view = screen.requireView()

        assertTrue(screen.subHeaderView!!.viewHolder is LoginHeaderViewHolder)
        assertEquals(View.GONE, view.findViewById<View>(R.id.logged_in_layout).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.header_search_button).visibility)
        view.findViewById<View>(R.id.login_btn).performClick()
        view.findViewById<View>(R.id.join_now_btn).performClick()
        view.findViewById<View>(R.id.header_login_button).performClick()
        view.findViewById<View>(R.id.header_chat_view).performClick()
        // login_btn and header_login_button both open the login, so "login" appears twice.
        assertEquals(listOf("login", "registration", "login", "chat"), host.opened)
    }

    @Test
    fun theSearchHeaderSearchesOnTheKeyboardsSearchAction() {
        val (host, screen) = show(""""sub_header:search_header":{}""")
        val field = screen.requireView().findViewById<EditText>(R.id.searchView)

        field.setText("roulette")
        // Only IME_ACTION_SEARCH searches. DONE is ignored, so a single entry is expected.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(listOf("search roulette"), host.opened)
    }

    @Test
    fun theSearchAndUserHeaderShowsOnlyTheStyledLoggedOutControls() {
        val (host, screen) = show(""""sub_header:search_user_header":{"style:content":{"button:login_button":{},"button:register_button":{}}}""")
        val view = screen.requireView()

        assertTrue(screen.subHeaderView!!.viewHolder is SearchUserHeaderViewHolder)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.logged_out_layout).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.login_textview).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.register_textview).visibility)
        // Only the buttons named under style:content are shown. The register label has no entry
        // there and stays GONE.
        assertEquals(View.GONE, view.findViewById<View>(R.id.register_label_textview).visibility)
        view.findViewById<View>(R.id.search_imageview).performClick()
        view.findViewById<View>(R.id.register_textview).performClick()
        // The search icon opens the search with no text, hence "search null".
        assertEquals(listOf("search null", "registration"), host.opened)
    }

    @Test
    fun theLoggedInRowsShowTheNameLastLoginAndBalance() {
        // This setting turns on the last-login row checked below.
        val services = StandInServices { getAsJsonObject("licenseeSettings").addProperty("last_login_header_time_enabled", true) }
        try {
            val repository = services.middle.repository
            val parser = ConfigJsonParser()
            // The environment config is round-tripped through Gson to add the login-time format
            // and the device's zone. The gateway's time is then read in the zone it is shown in,
            // so the hour does not shift with the machine running the test.
            val environment = Gson().toJsonTree(repository.licenseeEnvironmentConfig).asJsonObject.apply {
                addProperty("lastLoginResponseTimeFormat", "yyyy-MM-dd HH:mm:ss")
                addProperty("lastLoginResponseTimeZone", TimeZone.getDefault().id)
            }
            repository.configs.licenseeEnvironmentConfig = parser.fromJson(environment.toString(), LicenseeEnvironmentConfig::class.java)
            services.gateway.account("ann").loginTime = "2026-03-01 09:30:00"
            services.login()
            val userService = services.middle.userService
            userService.getRealGameBalance()
            // The balance arrives asynchronously. The header is shown only once it is filled.
            services.idleUntil("the balance") { userService.userState.totalBalance.isNotEmpty() }

            // Only the common styles change, so the login environment and configs set above stay
            // in force.
            fun rowStyle(row: String) { repository.commonStyles = parser.fromJson("""{"lobbyCommon":{$row}}""", Configs::class.java).lobbyCommon }

            rowStyle(""""sub_header:login_header":{}""")
            val (host, lobby) = show(null)
            val row = lobby.requireView()
            val balance = row.findViewById<TextView>(R.id.balance)
            // Formatting 10_000 with the same service keeps the assert independent of the currency
            // format.
            assertEquals(userService.formatMoney(10_000), balance.text.toString())
            assertEquals(View.GONE, row.findViewById<View>(R.id.logged_out_controls).visibility)
            assertEquals("ann", row.findViewById<TextView>(R.id.username).text.toString())
            assertEquals("Last login: 01/03/2026 09:30", row.findViewById<TextView>(R.id.user_last_login).text.toString())
            row.findViewById<View>(R.id.deposit_btn).performClick()
            assertEquals(listOf("deposit"), host.opened)

            rowStyle(""""sub_header:search_user_header":{"style:content":{"label:username":{}}}""")
            val user = show(null).second.requireView()
            assertEquals(View.GONE, user.findViewById<View>(R.id.logged_out_layout).visibility)
            assertEquals("Hello, ann", user.findViewById<TextView>(R.id.username_textview).text.toString())
            // The second layout must show the same formatted balance as the first row.
            assertEquals("Balance: ${balance.text}", user.findViewById<TextView>(R.id.balance_textview).text.toString())
        } finally {
            services.close()
        }
    }
}

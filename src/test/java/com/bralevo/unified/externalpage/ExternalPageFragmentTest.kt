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
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExternalPageFragmentTest {

    class Host : AppCompatActivity(), ExternalPageContract.Navigator {
        val calls = ArrayList<String>()
        override fun closeCurrentScreen() { calls.add("close") }
        override fun openUrlInBrowser(url: String) { calls.add("browser $url") }
        override fun goToMainScreen() { calls.add("main") }
        override fun handleWebViewScheme(url: String) { calls.add("scheme $url") }
        override fun showStandardLogin(afterLoginAction: AfterLoginAction?) { calls.add("standardLogin") }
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

    private fun open(page: ExternalPageFragment, config: String = ""): WebView {
        val configs = ConfigJsonParser().fromJson("""{"licenseeSettings":{},"licenseeEnvironmentConfig":{},"feature":{"autoLoginEnabled":true},
            "regulationType":"default","regulations":{"default":{"type":"default"}},
            "lobbyCommon":{"webview_navbar:external_page":{}}$config}""", Configs::class.java)
        (RuntimeEnvironment.getApplication() as LobbyApplication).middleLayer.repository.configs = configs
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        idle()
        return page.requireView().findViewById<android.view.ViewGroup>(R.id.externalPageWebViewContainer).getChildAt(0) as WebView
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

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

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "wvjbscheme://__BRIDGE_LOADED__"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:9/next"))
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

        assertFalse(chrome.onShowFileChooser(webView, callback, null))
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(host).lastRequestedPermission.requestedPermissions)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(chrome.onShowFileChooser(webView, callback, null))
        val chooser = shadowOf(host).nextStartedActivityForResult
        val camera = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.action)

        shadowOf(host).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(1, answers.size)
        assertNull(answers[0])
    }
}

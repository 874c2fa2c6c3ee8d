package com.bralevo.unified.login.weblogin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.bralevo.middle.MiddleLayer
import com.bralevo.middle.userservice.LoginEvent
import com.bralevo.middle.userservice.LoginState
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.commons.dialogs.AlertButtonListener
import com.bralevo.unified.commons.webkit.Htcmd
import com.bralevo.unified.commons.webkit.HtcmdCommandHandler
import com.bralevo.unified.commons.webkit.HtcmdConstants
import com.bralevo.unified.commons.webkit.UnifiedWebViewClient
import com.bralevo.unified.login.AfterLoginAction
import com.bralevo.unified.login.BaseLoginContract
import com.bralevo.unified.login.runOn
import com.bralevo.unified.login.answerTerms
import com.bralevo.unified.login.showLoginAlert
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * The brand's login page ("login" URL). The page logs the user in with its "login" command (user
 * name and password, or a temp token); once logged in the screen closes and the action that
 * waited for the login runs. The terms dialog and errors are shown over the page.
 */
class WebLoginFragment : Fragment(), HtcmdCommandHandler, AlertButtonListener {

    private val disposables = CompositeDisposable()
    private lateinit var webViewClient: UnifiedWebViewClient

    private val middle: MiddleLayer
        get() = (requireContext().applicationContext as LobbyApplication).middleLayer

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(requireContext())
        // The page's login command arrives through its JavaScript.
        webView.settings.javaScriptEnabled = true
        // Whether the JavaScript interface is injected follows the feature config.
        webViewClient = UnifiedWebViewClient(null, middle.repository.featureConfig.isJsInterfaceEnabled)
        webViewClient.injectJavaScriptInterface(webView)
        // Only the login command is handled by this screen.
        webViewClient.registerHtcmdCommandHandler(HtcmdConstants.ACTION_LOGIN, this)
        webView.webViewClient = webViewClient
        // The page loads once the login URL resolves; the request is disposed with the view.
        disposables.add(middle.getUrls.getUrl(LOGIN_URL_ID).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ webView.loadUrl(it) }, { it.printStackTrace() }))
        return webView
    }

    override fun onStart() {
        super.onStart()
        disposables.add(middle.userService.loginEventObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onLoginEvent(it) }, { it.printStackTrace() }))
    }

    private fun onLoginEvent(event: LoginEvent) {
        if (event.loginState == LoginState.LoggedIn) afterLogin() else showLoginAlert(event, ALERT_TERMS, ALERT_ERROR)
    }

    /** The terms dialog's answer: accepted, the login goes on; declined, the player stays logged out on the page. */
    override fun onAlertButtonClicked(requestId: Int, buttonType: Int, extras: Bundle?) {
        if (requestId == ALERT_TERMS) middle.userService.answerTerms(buttonType)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
    }

    override fun onCommand(htcmd: Htcmd) {
        // Without a user name the command is ignored.
        val userName = htcmd.get<String>(HtcmdConstants.PARAM_USERNAME) ?: return
        val password = htcmd.get<String>(HtcmdConstants.PARAM_PASSWORD)
        val token = htcmd.get<String>(HtcmdConstants.PARAM_TEMPTOKEN)
        // A password wins over a temp token; with neither, nothing is sent.
        if (!password.isNullOrEmpty()) {
            middle.userService.login(userName, password, emptyMap())
        } else if (!token.isNullOrEmpty()) {
            middle.userService.loginByTempToken(userName, token, emptyMap())
        }
    }

    private fun afterLogin() {
        // Without a login navigator as activity, the login stands but the screen stays open.
        val navigator = activity as? BaseLoginContract.Navigator ?: return
        navigator.closeLoginScreen(false)
        (requireArguments().getSerializable(AFTER_LOGIN_ACTION) as? AfterLoginAction).runOn(navigator)
    }

    companion object {
        const val LOGIN_URL_ID = "login"
        private const val AFTER_LOGIN_ACTION = "afterLoginAction"
        private const val EXTRAS = "extras"
        private const val ALERT_TERMS = 18
        private const val ALERT_ERROR = 19

        @JvmStatic
        fun newInstance(afterLoginAction: AfterLoginAction, extras: Bundle?): WebLoginFragment =
                WebLoginFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable(AFTER_LOGIN_ACTION, afterLoginAction)
                        putBundle(EXTRAS, extras)
                    }
                }
    }
}

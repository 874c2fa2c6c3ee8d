package com.bralevo.unified.login.autologin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bralevo.middle.MiddleLayer
import com.bralevo.middle.userservice.LoginEvent
import com.bralevo.middle.userservice.LoginState
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.commons.dialogs.AlertButtonListener
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.model.GameInfo
import com.bralevo.unified.commons.webkit.ExternalPageNavigator
import com.bralevo.unified.commons.webkit.ExternalPageParams
import com.bralevo.unified.dialogs.alert.Alert
import com.bralevo.unified.login.BaseLoginContract
import com.bralevo.unified.login.answerTerms
import com.bralevo.unified.login.showLoginAlert
import com.bralevo.unified.view.LoadingView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * Logs in with what a page handed over (a password, a temp token, an external token, or the
 * session cookies), showing the loading overlay; once logged in it goes to the lobby and does what
 * the extras ask (start a game, open the cashier or a page). The terms dialog and errors are
 * shown here.
 */
class AutoLoginFragment : Fragment(), AlertButtonListener {

    private val disposables = CompositeDisposable()
    /**
     * Survives recreation through the saved state, so a rotation or restore doesn't send the login
     * twice.
     */
    private var loginStarted = false

    private val middle: MiddleLayer
        get() = (requireContext().applicationContext as LobbyApplication).middleLayer

    private val navigator: BaseLoginContract.Navigator?
        get() = activity as? BaseLoginContract.Navigator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loginStarted = savedInstanceState?.getBoolean(LOGIN_STARTED) == true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            LoadingView(requireContext())

    override fun onStart() {
        super.onStart()
        val userService = middle.userService
        // Subscribed before login() so the result can't arrive unheard; cleared in onStop and
        // renewed in onStart.
        disposables.add(userService.loginEventObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onLoginEvent(it) }, { it.printStackTrace() }))
        if (!loginStarted) {
            loginStarted = true
            login()
        }
    }

    override fun onStop() {
        super.onStop()
        disposables.clear()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(LOGIN_STARTED, loginStarted)
    }

    private fun login() {
        val args = requireArguments()
        // A missing user name is sent as empty, as a cookie login may have none.
        val userName = args.getString(USERNAME) ?: ""
        val password = args.getString(PASSWORD)
        val tempToken = args.getString(TEMP_TOKEN)
        val externalToken = args.getString(EXTERNAL_TOKEN)
        @Suppress("UNCHECKED_CAST")
        val tokens = args.getBundle(EXTRAS)?.getSerializable(AutoLoginExtras.CUSTOM_TOKENS) as? Map<String?, String?> ?: emptyMap()
        val userService = middle.userService
        // The first non-empty credential wins: password, then temp token, then external token;
        // none of them falls back to the cookies.
        when {
            !password.isNullOrEmpty() -> userService.login(userName, password, tokens)
            !tempToken.isNullOrEmpty() -> userService.loginByTempToken(userName, tempToken, tokens)
            !externalToken.isNullOrEmpty() -> userService.loginByExternalToken(userName, externalToken, tokens)
            else -> userService.loginWithCookies(userName, tokens)
        }
    }

    private fun onLoginEvent(event: LoginEvent) {
        when (event.loginState) {
            LoginState.LoggedIn -> afterLogin()
            // A logout, such as after declining the terms, also leaves for the main screen.
            LoginState.LoggedOut -> navigator?.goToMainScreen()
            else -> showLoginAlert(event, ALERT_TERMS, ALERT_ERROR)
        }
    }

    private fun afterLogin() {
        val extras = requireArguments().getBundle(EXTRAS)
        // With no login navigator as activity nothing happens, not even the return to the lobby.
        val navigator = navigator ?: return
        // The lobby first, so the game, cashier or page opens over it.
        navigator.goToMainScreen()
        val game = extras?.getParcelable<GameInfo>(AutoLoginExtras.GAME_INFO)
        val redirectUrl = extras?.getString(AutoLoginExtras.REDIRECT_URL)
        // At most one follow-up: a game beats the cashier, the cashier beats a page.
        when {
            game?.id != null -> navigator.runGame(LaunchGameParams(game.id, isReal = true))
            extras?.getBoolean(AutoLoginExtras.OPEN_CASHIER) == true -> navigator.showDeposit()
            !redirectUrl.isNullOrEmpty() -> (navigator as? ExternalPageNavigator)?.openUrl(ExternalPageParams(redirectUrl), false)
        }
    }

    override fun onAlertButtonClicked(requestId: Int, buttonType: Int, extras: Bundle?) {
        when (requestId) {
            ALERT_TERMS -> {
                middle.userService.answerTerms(buttonType)
                // Decline logs out and leaves at once; Accept waits for the LoggedIn event.
                if (buttonType != Alert.DEFAULT_POSITIVE_ID) navigator?.goToMainScreen()
            }
            ALERT_ERROR -> navigator?.goToMainScreen()
        }
    }

    companion object {
        private const val USERNAME = "username"
        private const val PASSWORD = "password"
        private const val TEMP_TOKEN = "temptoken"
        private const val EXTERNAL_TOKEN = "externalToken"
        private const val EXTRAS = "extras"
        private const val LOGIN_STARTED = "loginStarted"
        /**
         * The same ids as the other login screens; both alerts answer through
         * onAlertButtonClicked.
         */
        private const val ALERT_TERMS = 18
        private const val ALERT_ERROR = 19

        @JvmStatic
        fun newInstance(username: String?, password: String?, temptoken: String?, externalToken: String?, extras: Bundle?): AutoLoginFragment =
                AutoLoginFragment().apply {
                    arguments = Bundle().apply {
                        putString(USERNAME, username)
                        putString(PASSWORD, password)
                        putString(TEMP_TOKEN, temptoken)
                        putString(EXTERNAL_TOKEN, externalToken)
                        putBundle(EXTRAS, extras)
                    }
                }
    }
}

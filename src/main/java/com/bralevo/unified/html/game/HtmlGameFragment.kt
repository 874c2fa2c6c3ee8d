package com.bralevo.unified.html.game

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.R
import com.bralevo.unified.commons.GamePreferences
import com.bralevo.unified.commons.GamesLobbyInterface
import com.bralevo.unified.commons.UrlType
import com.bralevo.unified.commons.dialogs.CommonDialogs
import com.bralevo.unified.commons.game.GameContract
import com.bralevo.unified.commons.game.GameWrapper
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.commons.webkit.ExternalPageNavigator
import com.bralevo.unified.commons.webkit.ExternalPageParams
import com.bralevo.unified.commons.webkit.Htcmd
import com.bralevo.unified.commons.webkit.UnifiedWebViewClient
import com.bralevo.unified.html.platform.ClientPlatform
import com.bralevo.unified.html.platform.ClientPlatformMessageHandler
import com.bralevo.unified.multiple.GameSlotFragment
import com.bralevo.unified.multiple.MultipleGamesActivity
import com.bralevo.unified.multiple.MultipleGamesPlatform
import com.bralevo.unified.utils.Logger
import org.json.JSONObject
import rx.subscriptions.CompositeSubscription

/**
 * The HTML game screen: the game page (HTML5 or live) in a WebView, its splash until the page is
 * ready, errors, the regulation clock bar, and the page's htcmd commands and client-platform
 * messages, with the replies sent back to the page.
 */
class HtmlGameFragment : Fragment(), HtmlGameContract.View, ClientPlatform, GameContract.Navigator, GameWrapper,
    UnifiedWebViewClient.StateChangedListener {

    lateinit var presenter: HtmlGamePresenter
        private set
    private lateinit var model: HtmlGameModel
    private lateinit var lobby: GamesLobbyInterface
    private lateinit var webViewClient: UnifiedWebViewClient
    private lateinit var webView: WebView
    private lateinit var splash: View
    private lateinit var progress: ProgressBar
    private lateinit var errorView: TextView
    private var regulationClockWrapper: RegulationClockWrapper? = null
    private val messageHandler = ClientPlatformMessageHandler()
    private val subscriptions = CompositeSubscription()
    /**
     * Lazy, so requireContext runs only once the fragment is attached. Every game screen shares
     * these preferences under one name.
     */
    private val localStorage by lazy { requireContext().getSharedPreferences(LOCAL_STORAGE_PREFS, Context.MODE_PRIVATE) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_html_game, container, false)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Fails at once if the fragment was not made by newInstance.
        val gameInfo = requireArguments().getParcelable<LobbyGameInfo>(ARG_GAME_INFO)!!
        val realMode = requireArguments().getBoolean(ARG_REAL_MODE)
        lobby = MultipleGamesPlatform.lobby
        webView = view.findViewById(R.id.html_game_webview)
        splash = view.findViewById(R.id.html_game_splash)
        progress = view.findViewById(R.id.html_game_progress)
        errorView = view.findViewById(R.id.html_game_error)

        webViewClient = UnifiedWebViewClient(this, true)
        webView.settings.javaScriptEnabled = true
        // This is the page's own web storage. The storage messages below use the SharedPreferences
        // instead.
        webView.settings.domStorageEnabled = true
        webView.webViewClient = webViewClient
        // Both bridges feed one stream, so htcmd calls and window messages go through the same
        // handler.
        webViewClient.injectJavaScriptInterface(webView)
        webViewClient.injectPostMessageInterface(webView)
        // Each message's handling is a separate subscription in the same set, so onDestroyView
        // cancels pending ones too. An error is logged and ends only that message.
        subscriptions.add(webViewClient.messagesObservable.mergeWith(webViewClient.postMessagesObservable).subscribe { json ->
            subscriptions.add(messageHandler.handleMessage(json).subscribe({ it?.execute(this) }, { Logger.e(it) }))
        })

        model = HtmlGameModel(requireActivity(), webViewClient, lobby, gameInfo, realMode)
        presenter = HtmlGamePresenter(model, this, this, GamePreferences(requireContext()))
        // The clock widget is shown only in real mode.
        regulationClockWrapper = RegulationClockWrapper(view, lobby, this, gameInfo.gameTechnology).apply { showClockWidget(realMode) }

        // Tied to the view lifecycle, so the callback goes away with the view. While the view
        // exists, back presses go to the presenter.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = presenter.onBackButtonClicked()
        })
    }

    override fun onStart() {
        super.onStart()
        presenter.onStart()
        regulationClockWrapper?.onActivityStart()
    }

    override fun onResume() {
        super.onResume()
        webViewClient.onResume()
        presenter.onResume()
    }

    /**
     * Pause runs in the reverse order of onResume: presenter first, then the web view client.
     */
    override fun onPause() {
        presenter.onPause()
        webViewClient.onPause()
        super.onPause()
    }

    override fun onStop() {
        presenter.onStop()
        regulationClockWrapper?.onActivityStop()
        super.onStop()
    }

    /**
     * Presenter and clock stop first, then the subscriptions, so no pending handler reaches the
     * WebView. The WebView is destroyed last, because it cannot be used after destroy.
     */
    override fun onDestroyView() {
        presenter.onDestroy()
        regulationClockWrapper?.onActivityDestroy()
        subscriptions.clear()
        webViewClient.removeWebViewStateListener()
        webView.destroy()
        super.onDestroyView()
    }

    private val gamesActivity: MultipleGamesActivity? get() = activity as? MultipleGamesActivity

    /**
     * 0 when this fragment is not inside a GameSlotFragment.
     */
    private val layout: Int get() = (parentFragment as? GameSlotFragment)?.layout ?: 0

    /**
     * Sends a reply to the page as a window message.
     */
    private fun sendToPage(json: String) {
        // json is inserted as a script expression, so it must be a JSON value. The '*' target
        // posts the message to any origin.
        webView.evaluateJavascript("window.postMessage($json, '*');", null)
    }

    // HtmlGameContract.View

    override fun loadGame(url: String?) {
        errorView.visibility = View.GONE
        // A null url only hides the error and loads nothing.
        webView.loadUrl(url ?: return)
    }

    override fun reload(isRealMode: Boolean) {
        errorView.visibility = View.GONE
        showGameSplashScreen()
        // Asks the model for a fresh URL. A failure takes the same path as a WebView error.
        subscriptions.add(model.getGameUrl().subscribe({ webView.loadUrl(it) }, { presenter.onWebViewError() }))
    }

    override fun logout() = lobby.logout()

    override fun showLogin() {
        gamesActivity?.showLogin()
    }

    override fun closeGame(showCloseDialog: Boolean) {
        if (showCloseDialog) {
            // The answer comes back through onAlertButtonClicked with REQUEST_EXIT.
            lobby.commonDialogs.builder().message(getString(R.string.html_game_exit)).requestId(REQUEST_EXIT)
                .button(CommonDialogs.BUTTON_ACCEPT, I18N["LOBBY_POPUP_CONTINUE"])
                .button(CommonDialogs.BUTTON_DECLINE, I18N["LOBBY_POPUP_CLOSE"]).show(requireActivity())
        } else {
            exitGame()
        }
    }

    private fun exitGame() {
        // Removes the window session id that saveWindowId stored, before leaving.
        presenter.removeWindowSessionId(context, model.getGameId())
        goToLobby()
    }

    override fun goToLobby() {
        // Outside MultipleGamesActivity, the activity simply finishes.
        gamesActivity?.goToLobby() ?: requireActivity().finish()
    }

    override fun openDeposit() = openLobbyPage(UrlType.DEPOSIT.id(), I18N["LOBBY_BUTTON_DEPOSIT"])

    override fun openWithdrawal() = openLobbyPage(WITHDRAWAL_URL_ID, I18N["LOBBY_MENU_WITHDRAW"])

    override fun openTransactions() = openLobbyPage(TRANSACTIONS_URL_ID, I18N["GAMEUI_MENU_TRANSACTIONS"])

    private fun openLobbyPage(urlType: String, title: String) {
        // Failures are only logged, and no page opens.
        subscriptions.add(lobby.getUrl(urlType, model.getGameId())
            .subscribe({ openExternalPage(it, title, model.getGameId()) }, { Logger.e(it) }))
    }

    override fun showNoInternetError() {
        hideGameSplashScreen()
        errorView.text = I18N["LOBBY_NO_INTERNET_MESSAGE"]
        errorView.visibility = View.VISIBLE
    }

    override fun openExternalPage(url: String?, title: String?, gameId: String?) {
        if (url == null) return
        val navigator = activity as? ExternalPageNavigator
        // Prefers the activity's page navigator. Otherwise the lobby opens the page, with an empty
        // title when none is given.
        if (navigator != null) navigator.openUrl(ExternalPageParams(url, title), false)
        else (requireContext().applicationContext as LobbyApplication).middleLayer.lobby.openGamePage(requireContext(), title ?: "", url)
    }

    override fun showGameSplashScreen() {
        // Progress restarts at 0 each time the splash shows.
        progress.progress = 0
        splash.visibility = View.VISIBLE
    }

    override fun hideGameSplashScreen() {
        splash.visibility = View.GONE
    }

    override fun showBlankPage() = webView.loadUrl(BLANK_PAGE)

    override fun showError() {
        hideGameSplashScreen()
        errorView.text = getString(R.string.html_game_error)
        errorView.visibility = View.VISIBLE
    }

    override fun onGameLoaded() {
        errorView.visibility = View.GONE
    }

    override fun onAlertButtonClicked(requestId: Int, buttonType: Int, extras: Bundle?) {
        // Only the accept button on the exit dialog leaves the game. Other buttons or request ids
        // change nothing.
        if (requestId == REQUEST_EXIT && buttonType == CommonDialogs.BUTTON_ACCEPT) exitGame()
    }

    // GameContract.Navigator: a link to another game

    override fun goToGame(gameId: String, gameSource: String) {
        // gameSource is not passed on. The new game opens in this game's mode.
        gamesActivity?.presenter?.onLaunchGameInNewScreen(LaunchGameParams(gameId, model.isRealMode()))
    }

    override fun openGameInfo(gameId: String, gameSource: String) {
        gamesActivity?.openGameInfo(gameId, gameSource)
    }

    // GameWrapper

    override fun canShowRegulationClock(isRealMode: Boolean): Boolean =
        lobby.isInGameClockEnabled || (isRealMode && lobby.isLoginTimerEnabled)

    // ClientPlatform: the page's messages

    override fun showMultipleGamesWheel(isAutoplayStart: Boolean) {
        // Outside the multi-game screen, autoplay start and stop are ignored.
        gamesActivity?.presenter?.apply { if (isAutoplayStart) onAutoPlayStarted() else onAutoPlayStopped() }
    }

    override fun onGameReadyTakeMessage() = sendToPage(messageHandler.getSoundEnablingMessage(lobby))

    override fun showPage(pageType: String?) {
        presenter.sendEvent(pageType)
        // Other page types only send the event.
        when (pageType) {
            "deposit" -> openDeposit()
            "withdraw" -> openWithdrawal()
        }
    }

    override fun setLocalStorageValue(key: String, value: String) {
        // apply() writes to disk in the background, but a read right after already sees the new
        // value.
        localStorage.edit().putString(key, value).apply()
    }

    override fun onGetAllLocalStorageValuesRequest(frameName: String) {
        // Replies with every stored value as one JSON object, for example {"a":"1"}, addressed to
        // frameName.
        sendToPage(messageHandler.getAllLocalStorageValuesResponse(frameName, JSONObject(localStorage.all).toString()))
    }

    override fun onGameReady() = hideGameSplashScreen()

    /**
     * Page requests are wrapped as htcmd commands with no arguments, so they take the presenter's
     * command path.
     */
    override fun onPlayForReal() = presenter.onCommand(Htcmd(PLAY_FOR_REAL, null, emptyMap()))

    override fun onGameLogOut() = presenter.onCommand(Htcmd(LOGOUT, null, emptyMap()))

    override fun onLaunchGame(game: String?) {
        // A null game is ignored. An installed game opens in a new screen; any other opens its
        // info page.
        game ?: return
        if (model.isGameInstalled(game)) goToGame(game, "") else openGameInfo(game, "")
    }

    override fun onGamePromptReload() = presenter.reload()

    override fun showGameLoadingProgress(percent: Int) {
        progress.progress = percent
    }

    override fun saveWindowId(windowId: String) = presenter.saveWindowSessionId(context, model.getGameId(), windowId)

    override fun onGameBusy(isBusy: Boolean) {
        gamesActivity?.presenter?.onGameStateChanged(layout, isBusy)
    }

    // UnifiedWebViewClient.StateChangedListener

    override fun onPageTimeout() = presenter.onPageTimeout()

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = presenter.shouldOverrideUrlLoading(url)

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) = presenter.onPageStarted(url)

    override fun onPageFinished(view: WebView, url: String) {
        // The blank page from showBlankPage does not count as the game page finishing.
        if (url != BLANK_PAGE) presenter.onPageFinished(url)
    }

    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) = presenter.onWebViewError()

    /**
     * SSL errors are reported through the same path as any other load error.
     */
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler?, error: SslError?) = presenter.onWebViewError()

    override fun onInterceptRequest() {}

    companion object {
        const val TAG = "HtmlGameFragment"
        private const val ARG_GAME_INFO = "gameInfo"
        private const val ARG_REAL_MODE = "realMode"
        private const val LOCAL_STORAGE_PREFS = "HtmlGameLocalStorage"
        private const val BLANK_PAGE = "about:blank"
        private const val WITHDRAWAL_URL_ID = "withdrawal"
        private const val TRANSACTIONS_URL_ID = "transactions"
        private const val PLAY_FOR_REAL = "playForReal"
        private const val LOGOUT = "logout"
        private const val REQUEST_EXIT = 10010

        @JvmStatic
        fun newInstance(gameInfo: LobbyGameInfo, realMode: Boolean) = HtmlGameFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_GAME_INFO, gameInfo)
                putBoolean(ARG_REAL_MODE, realMode)
            }
        }
    }
}

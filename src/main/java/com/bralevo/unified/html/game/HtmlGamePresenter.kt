/*
 * Coordinates an HTML game screen. On resume it asks the model for the game URL and hands it to
 * the view. WebView callbacks drive the splash screen, the launch-time analytics and the error
 * pages. Commands posted by the page arrive through onCommand and become view navigation, login or
 * analytics. Shared flags decide whether a resume fetches the URL again: hasResponse marks a
 * delivered URL, isLoadingUrl blocks duplicate requests, and isViewResumed decides whether errors
 * are shown; several commands clear hasResponse so that the game is fetched again after the user
 * returns from another screen.
 */
package com.bralevo.unified.html.game

import android.content.Context

import com.bralevo.nativeclient.analytics.GameAnalytics
import com.bralevo.unified.commons.GamePreferences
import com.bralevo.unified.commons.analytics.AnalyticsEvent
import com.bralevo.unified.commons.analytics.Events
import com.bralevo.unified.commons.game.GameContract
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.webkit.Htcmd
import com.bralevo.unified.commons.webkit.HtcmdCommandHandler

import rx.Subscription
import rx.functions.Action1

class HtmlGamePresenter(
        private val model: HtmlGameContract.Model,
        private val view: HtmlGameContract.View,
        private val navigator: GameContract.Navigator?,
        private val gamePreferences: GamePreferences) : HtmlGameContract.Presenter, HtcmdCommandHandler {

    /**
     * Set at each page start and sent in onPageFinished as the start of the game_launching_time
     * event, so the measured span runs from the most recent page start to the finish.
     */
    private var startEventTime: Long = 0L

    private var isViewResumed = false
    private var isSplashScreenWasShown = false
    private var isLoadingUrl = false
    /**
     * True once a game URL has been delivered to the view; while it stays true, loadGame makes no
     * request and onError ignores late failures.
     */
    private var hasResponse = false

    private var getGameUrlSubscription : Subscription? = null

    /**
     * Each registration passes this presenter, so onCommand receives all ten actions; onStop
     * removes them together.
     */
    override fun onStart() {
        model.registerHtcmdCommandHandler("goToHomePage", this)
        model.registerHtcmdCommandHandler("goToLobby", this)
        model.registerHtcmdCommandHandler("goToCashier", this)
        model.registerHtcmdCommandHandler("playForReal", this)
        model.registerHtcmdCommandHandler("logout", this)
        model.registerHtcmdCommandHandler("withdrawal", this)
        model.registerHtcmdCommandHandler("transaction", this)
        model.registerHtcmdCommandHandler("goToExternalPage", this)
        model.registerHtcmdCommandHandler("liveOpenUrl", this)
        model.registerHtcmdCommandHandler("portalEvent", this)
    }

    override fun onResume() {
        isViewResumed = true;
        loadGame();
    }

    override fun onPause() {
        isViewResumed = false;
        // Cancels an in-flight URL request so no callback reaches a paused view; the next resume
        // fetches it again.
        getGameUrlSubscription?.takeIf {!it.isUnsubscribed}?.apply { unsubscribe(); isLoadingUrl = false }
    }

    override fun onDestroy() {
    }

    override fun onStop() {
        model.unregisterHtcmdCommandHandler(this)
    }

    override fun saveWindowSessionId(context: Context?, gameId: String?, windowSessionId: String?) {
        // The !! operators throw if either id is null; the context argument is not used.
        gamePreferences.saveWindowSessionId(gameId!!, windowSessionId!!)
    }

    override fun removeWindowSessionId(context: Context?, gameId: String?) {
        gamePreferences.removeWindowSessionId(gameId!!)
    }

    override fun onBackButtonClicked() {
        // The exit dialog is shown unless the user has chosen not to see it again.
        val showExitDialog = !(gamePreferences.getNotShowExitDialogAgain())
        view.closeGame(showExitDialog)
    }

    override fun onPageTimeout() {
        onWebViewError()
    }

    override fun onPageStarted(url: String?) {
        startEventTime = System.currentTimeMillis()
        // The splash screen appears only for the first page start of this presenter, so later
        // navigations inside the WebView do not bring it back.
        if (!isSplashScreenWasShown) {
            isSplashScreenWasShown = true
            view.showGameSplashScreen()
        }
    }

    override fun shouldOverrideUrlLoading(url: String?): Boolean {
        // A non-null id means the link points at another game, which is opened natively and
        // reported as handled (true) so the WebView does not load it; null returns false and the
        // WebView loads the URL itself.
        val gameId = model.isUrlToGame(url)
        gameId?.apply {
            if (model.isGameInstalled(gameId)) {
                navigator!!.goToGame(gameId, "")
            } else {
                // Cleared so that coming back from the game info screen fetches this game's URL
                // again.
                hasResponse = false
                navigator!!.openGameInfo(gameId, "")
            }
            return true
        }
        return false
    }

    override fun onPageFinished(url: String?) {
        GameAnalytics
                .get()
                .tracker
                .sendEvent(Events.multiStepEvent("game_launching_time", startEventTime)
                        .withPlaceholder("{gameId}", model.getGameId()))
        view.hideGameSplashScreen()
        view.onGameLoaded()
        url?.let { model.setCurrentUrl(it) }
    }

    /**
     * Delivers the fetched URL to the view and marks it as answered, which stops later resumes
     * from fetching again.
     */
    private val onSuccess = Action1<String> {
        isLoadingUrl = false
        hasResponse = true
        view.loadGame(it)
    }

    private val onError = Action1<Throwable> {
        isLoadingUrl = false
        // Once a URL has been delivered, errors are dropped rather than replacing the loaded game
        // with an error page.
        if (hasResponse)
            return@Action1
        when (it) {
            is HtmlGameContract.NoInternetException -> {
                if (isViewResumed) {
                    view.showNoInternetError()
                } else {
                    hasResponse = false
                }
            }
            else -> {
                onWebViewError()
            }
        }
    }

    /**
     * In a paused view nothing is shown; clearing hasResponse makes the next onResume retry the
     * URL request instead.
     */
    override fun onWebViewError() {
        if (isViewResumed) {
            view.showBlankPage()
            view.showError()
        } else {
            hasResponse = false
        }
    }

    /**
     * Switches the model to real mode before reloading, so the view reloads with isRealMode()
     * already true.
     */
    override fun onLoggedIn() {
        model.setRealMode(true)
        reload()
    }

    override fun reload() {
        view.reload(model.isRealMode())
    }

    override fun onCommand(command: Htcmd) {
        when (command.action) {
            "logout" -> {
                view.logout()
                view.goToLobby()
            }
            "goToLobby", "goToHomePage" -> view.goToLobby()
            "playForReal" -> {
                if (isRedirectMode())
                    hasResponse = false

                // Not logged in opens login; logged in but not in real mode switches to real mode;
                // logged in and already in real mode does nothing.
                if (!model.isLoggedIn()) {
                    view.showLogin()
                } else if (!model.isRealMode()) {
                    onLoggedIn()
                }
            }
            "goToCashier" -> {
                trackEvent(I18N.get("LOBBY_BUTTON_DEPOSIT"))
                view.openDeposit()
                hasResponse = false
            }
            "withdrawal" -> {
                trackEvent(I18N.get("LOBBY_MENU_WITHDRAW"))
                view.openWithdrawal()
                hasResponse = false
            }
            "portalEvent" -> {
                command.get<String>("event")?.apply {
                    GameAnalytics.get().tracker.sendEvent(AnalyticsEvent(this).withFields(command.params))
                }
            }
            "transaction" -> {
                trackEvent(I18N.get("GAMEUI_MENU_TRANSACTIONS"))
                view.openTransactions()
                hasResponse = false
            }
            "goToExternalPage" -> {
                // The command's data takes precedence over the pageUrl parameter; if both are null
                // the !! throws.
                view.openExternalPage(command.data ?: command.get("pageUrl")!!, command.get("title"), model.getGameId())
                hasResponse = false
            }
            "liveOpenUrl" -> {
                view.openExternalPage(command.get("url")!!, command.get("title"), model.getGameId())
                // Unlike the other navigation commands, this one sets hasResponse, so returning to
                // the game does not fetch the URL again.
                hasResponse = true
            }
        }
    }

    /**
     * Only the three known page types send an event; any other value, including null, is ignored.
     */
    override fun sendEvent(pageType: String?) {
        when (pageType) {
            "deposit" -> trackEvent(I18N.get("LOBBY_BUTTON_DEPOSIT"))
            "withdraw" -> trackEvent(I18N.get("LOBBY_MENU_WITHDRAW"))
            "balance-transfer" -> trackEvent(I18N.get("GAMEUI_MENU_TRANSFER_FUNDS"))
        }
    }

    override fun isRedirectMode() = model.isRedirectMode()

    override fun isGpasGame(): Boolean = model.isGpasGame()

    override fun isLiveGame(): Boolean = model.isLiveGame()

    fun trackEvent(title: String) {
        GameAnalytics.get().tracker.sendEvent(Events.just("page_visit_in_game").withPlaceholder("{title}", title))
    }

    /**
     * The guard allows at most one request in flight and none after a URL has arrived; GPAS games
     * are blanked first and the splash covers the wait.
     */
    private fun loadGame() {
        if (!hasResponse && !isLoadingUrl) {
            isLoadingUrl = true
            if (model.isGpasGame()) {
                view.showBlankPage()
            }
            view.showGameSplashScreen()
            getGameUrlSubscription = model.getGameUrl().subscribe(onSuccess, onError)
        }
    }
}

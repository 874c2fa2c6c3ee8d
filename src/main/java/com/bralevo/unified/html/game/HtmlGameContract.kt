/*
 * Declares the model, view and presenter roles for a screen that plays an HTML game in a web view.
 * The model resolves the game URL asynchronously through an rx Single and answers questions about
 * the game, the user and the play mode. The presenter receives lifecycle, back-button and
 * page-loading callbacks. The view carries out screen actions such as loading a URL, going to the
 * lobby, opening deposit, withdrawal or transaction pages, and showing splash, blank or error
 * states.
 */
package com.bralevo.unified.html.game

import android.content.Context

import com.bralevo.unified.commons.game.GameContract
import com.bralevo.unified.commons.webkit.HtcmdCommandHandler

import rx.Single

interface HtmlGameContract : GameContract {

    /**
     * HtmlGameModel delivers this as the error of getGameUrl's Single when the device has no
     * connection.
     */
    class NoInternetException : Throwable()

    interface Model {
        fun getGameUrl(): Single<String>

        fun getGameId(): String?

        fun isRedirectMode(): Boolean

        fun isGpasGame(): Boolean

        fun isLiveGame(): Boolean

        fun isLoggedIn(): Boolean

        fun setRealMode(realMode: Boolean)

        fun isRealMode(): Boolean

        /**
         * In HtmlGameModel, the URL stored here is what isUrlToGame compares host and path
         * against; before any call, isUrlToGame returns null.
         */
        fun setCurrentUrl(url: String)

        /**
         * Returns null if url doesn't belong to game page
         */
        fun isUrlToGame(url: String?): String?

        fun registerHtcmdCommandHandler(commandName: String, commandHandler: HtcmdCommandHandler)

        fun unregisterHtcmdCommandHandler(handler: HtcmdCommandHandler?)

        fun isGameInstalled(nextGameId: String?): Boolean
    }

    interface View : GameContract.View {
        fun loadGame(url: String?)

        fun reload(isRealMode: Boolean)

        fun logout()

        fun showLogin()

        fun closeGame(showCloseDialog: Boolean)

        fun goToLobby()

        fun openDeposit()

        fun openWithdrawal()

        fun openTransactions()

        fun showNoInternetError()

        fun openExternalPage(url: String?, title: String?, gameId: String?)

        fun showGameSplashScreen()

        fun hideGameSplashScreen()

        fun showBlankPage()

        fun showError()

        fun onGameLoaded()
    }

    interface Presenter {
        fun onDestroy()

        fun onStart()

        fun onStop()

        fun onPause()

        fun onResume()

        fun reload()

        fun onWebViewError()

        fun onPageTimeout()

        fun onLoggedIn()

        fun shouldOverrideUrlLoading(url: String?): Boolean

        fun onPageFinished(url: String?)

        fun onPageStarted(url: String?)

        fun removeWindowSessionId(context: Context?, gameId: String?)

        fun saveWindowSessionId(context: Context?, gameId: String?, windowSessionId: String?)

        fun isGpasGame(): Boolean

        fun isRedirectMode(): Boolean

        fun isLiveGame(): Boolean

        fun onBackButtonClicked()

        fun sendEvent(pageType: String?)
    }
}

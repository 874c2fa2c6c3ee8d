/*
 * Defines the view, presenter and model contract for a screen holding up to three games, each in a
 * layout identified by LAYOUT_FIRST, LAYOUT_SECOND or LAYOUT_THIRD. The model keeps a LayoutState
 * per layout id and records which id fills the big slot and each small slot, and the presenter
 * turns lifecycle and user events into view calls such as openGame, maximizeGame and closeGame,
 * all addressed by layout id.
 */
package com.bralevo.unified.multiple

import androidx.annotation.IntDef
import com.bralevo.middle.userservice.BrokenGames
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.model.GameEngine
import com.bralevo.unified.commons.model.LobbyGameInfo

interface MultipleGamesContract {

    interface View {
        fun openGameInfo(gameId: String, gameSource: String)
        fun setLoginTimer(secondsLeft: Long)
        fun setLoadingView(loading: Boolean)
        fun switchGame(launchGameParams: LaunchGameParams)
        fun canShowLoginTimer(showLoginTimer: Boolean): Boolean
        fun launchGameInNewActivity(launchGameParams: LaunchGameParams)
        fun hideRegulationPanel()
        fun setQuickSwitchEnabled(enabled: Boolean)
        fun updateGameState(layout: Int, state: LayoutState)
        fun openGame(@Layout layout: Int, gameInfo: LobbyGameInfo, realMode: Boolean)
        fun closeGame(@Layout layout: Int)
        fun maximizeGame(@Layout layout: Int)
        fun minimizeGameToRight(@Layout layout: Int)
        fun minimizeGameToLeft(@Layout leftSmallLayout: Int)
        fun setAvailableMultipleGames(games: List<LobbyGameInfo>)
        fun showGameUnavailableMessage(gameNames: List<String>, isSwitchingFromRealToDemo: Boolean)
        fun switchGamesToLoginState()
        fun hideGamesWheel()
        /**
         * Overrides inherit the default of false and cannot redeclare it, so callers that omit the
         * argument always pass false.
         */
        fun showBrokenGamesDialog(brokenGames: BrokenGames, switchingFromFunToReal: Boolean = false)
        fun showKRisePendingDialog()
        fun showGamesWheel()
        fun showLoginTimerView()
        fun goToLobby()
    }

    interface Presenter {
        fun onCreate()
        fun onStart()
        fun onStop()
        fun onResume()
        fun onPause()
        fun fetchServerTimeLoginOffset()
        fun onLaunchGameInNewScreen(launchGameParams: LaunchGameParams)
        fun onGameStateChanged(@Layout layout: Int, gameIsBusy: Boolean)
        fun onReplaceGame(gameInfo: LobbyGameInfo, @Layout layout: Int, @GameEngine.Type gameEngine: Int, realMode: Boolean)
        fun onLeftSmallGameCloseClicked()
        fun onRightSmallGameCloseClicked()
        fun onFinishGame(@Layout layout: Int)
        fun onRightSmallGameClicked()
        fun onLeftSmallGameClicked()
        fun getNumberOfOpenedGames(): Int
        fun getAvailableGames(): List<LobbyGameInfo>
        fun onGameItemClicked(gameInfo: LobbyGameInfo)
        fun onLaunchGameInNewScreenConfirmed(launchGameParams: LaunchGameParams)
        fun onAutoPlayStarted()
        fun checkPendingGames()
        fun onAutoPlayStopped()
        fun onLoggedIn()
        fun resumeBrokenGame(gameId: String, switchingFromFunToReal: Boolean)
        fun processBrokenGameLater()
        fun switchFromFunToReal()
        fun showPendingFeature(isPaused: Boolean)
    }

    /**
     * The slot properties bigLayout, leftSmallLayout and rightSmallLayout are writable Ints, while
     * every LayoutState exposed here is read-only, so a layout's state changes through the
     * returned object's own fields.
     */
    interface Model {
        fun isSmallLayout(@Layout layout: Int): Boolean
        fun getLayoutState(@Layout layout: Int): LayoutState
        var isRealMode: Boolean
        var isSkipBrokenGameCheck: Boolean
        var bigLayout: Int
        val leftSmallLayoutState: LayoutState
        var leftSmallLayout: Int
        val rightSmallLayoutState: LayoutState
        var rightSmallLayout: Int
        val layoutStates: Map<Int, LayoutState>
        val bigLayoutState: LayoutState
        val isThirdGameEnabled: Boolean
        val pendingGame: LobbyGameInfo
        val isSkipKRiseCheck: Boolean
    }

    /**
     * Mutable record of one game slot: whether it is open, which game and engine it shows, and
     * whether it is busy or autoplaying.
     */
    class LayoutState {
        var isOpened: Boolean = false
        var gameId: String? = null
        var isAutoPlayInProgress: Boolean = false
        var isGameBusy: Boolean = false
        @GameEngine.Type
        var engine: Int = 0
        var gameName: String? = null

        /**
         * Sets every field back to its initial value, so a closed layout can be reused with no
         * leftover game id, name or busy flag.
         */
        fun clearState() {
            isOpened = false
            gameId = null
            isAutoPlayInProgress = false
            isGameBusy = false
            engine = 0
            gameName = null
        }
    }

    @IntDef(LAYOUT_FIRST, LAYOUT_SECOND, LAYOUT_THIRD)
    @Retention(AnnotationRetention.SOURCE)
    annotation class Layout

    /**
     * Ids start at 1, so 0 is none of the three layouts.
     */
    companion object {
        const val LAYOUT_FIRST = 1
        const val LAYOUT_SECOND = 2
        const val LAYOUT_THIRD = 3
    }
}

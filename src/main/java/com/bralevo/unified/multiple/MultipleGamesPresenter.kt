package com.bralevo.unified.multiple

import com.bralevo.game.GameWrapperFactory
import com.bralevo.middle.userservice.BrokenGames
import com.bralevo.unified.commons.GamesLobbyInterface
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.model.LobbyGameInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * Runs the multi-game screen: the game it was opened for in the big slot (after the broken games
 * check in real mode), more games from the games wheel in the small slots, switching, closing,
 * autoplay, the login timer and the switch from fun to real.
 */
class MultipleGamesPresenter(
    private val view: MultipleGamesContract.View,
    private val model: MultipleGamesContract.Model,
    private val lobby: GamesLobbyInterface
) : MultipleGamesContract.Presenter {

    private val disposables = CompositeDisposable()
    /**
     * Set when a K-Rise notice came while paused; shown at the next onResume.
     */
    private var pendingFeature = false
    /**
     * True until the first onResume, so an early notice waits.
     */
    private var isPaused = true

    override fun onCreate() {
        checkPendingGames()
    }

    override fun onStart() {}

    override fun onStop() {}

    override fun onResume() {
        isPaused = false
        fetchServerTimeLoginOffset()
        if (pendingFeature) showPendingFeature(false)
    }

    override fun onPause() {
        isPaused = true
    }

    /**
     * The login timer shows how long the player has been logged in, in real mode only.
     */
    override fun fetchServerTimeLoginOffset() {
        if (view.canShowLoginTimer(model.isRealMode && lobby.isLoginTimerEnabled)) {
            // Elapsed login seconds, floored at 0 if the session start lies after the clock; e.g.
            // 125 500 ms gives 125.
            view.setLoginTimer(maxOf(0L, System.currentTimeMillis() - lobby.sessionStartTime) / 1000)
            view.showLoginTimerView()
        }
    }

    /**
     * In real mode the player's unfinished games come first, unless the check is skipped;
     * otherwise the pending game opens in the big slot.
     */
    override fun checkPendingGames() {
        if (model.isRealMode && !model.isSkipBrokenGameCheck) {
            checkBrokenGames(false)
        } else {
            openPendingGame()
        }
    }

    private fun checkBrokenGames(switchingFromFunToReal: Boolean) {
        view.setLoadingView(true)
        val service = lobby.userGameService
        // Results come to the main thread because they touch the view.
        disposables.add(service.getBrokenGames(true)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ info ->
                view.setLoadingView(false)
                // A result that is not BrokenGames counts as none found.
                val brokenGames = service.getFilteredBrokenGames(info) as? BrokenGames
                if (brokenGames != null && brokenGames.games.isNotEmpty()) {
                    view.showBrokenGamesDialog(brokenGames, switchingFromFunToReal)
                } else {
                    afterBrokenGamesCheck(switchingFromFunToReal)
                }
            }, {
                // A failed check does not block: the flow goes on as if no broken games were
                // found.
                view.setLoadingView(false)
                afterBrokenGamesCheck(switchingFromFunToReal)
            }))
    }

    private fun afterBrokenGamesCheck(switchingFromFunToReal: Boolean) {
        if (switchingFromFunToReal) view.switchGamesToLoginState() else openPendingGame()
    }

    private fun openPendingGame() {
        openGame(model.bigLayout, model.pendingGame)
        // Quick switch follows the pending game's wrapper once it opens.
        view.setQuickSwitchEnabled(GameWrapperFactory.getGameWrapper(model.pendingGame).isQuickSwitchSupported())
    }

    private fun openGame(layout: Int, gameInfo: LobbyGameInfo) {
        // The state is filled before the view opens the game, so getAvailableGames leaves this
        // game out of the wheel.
        model.getLayoutState(layout).apply {
            isOpened = true
            gameId = gameInfo.id
            gameName = gameInfo.name
            engine = gameInfo.engineType
        }
        view.openGame(layout, gameInfo, model.isRealMode)
        view.updateGameState(layout, model.getLayoutState(layout))
        view.setAvailableMultipleGames(getAvailableGames())
    }

    override fun onLaunchGameInNewScreen(launchGameParams: LaunchGameParams) {
        // With other games open the player confirms that they close.
        if (getNumberOfOpenedGames() > 1) {
            view.launchGameInNewActivity(launchGameParams)
        } else {
            onLaunchGameInNewScreenConfirmed(launchGameParams)
        }
    }

    override fun onLaunchGameInNewScreenConfirmed(launchGameParams: LaunchGameParams) {
        view.switchGame(launchGameParams)
    }

    /**
     * Busy state is stored per slot; only the big slot's state decides quick switch.
     */
    override fun onGameStateChanged(layout: Int, gameIsBusy: Boolean) {
        model.getLayoutState(layout).isGameBusy = gameIsBusy
        view.updateGameState(layout, model.getLayoutState(layout))
        if (layout == model.bigLayout) view.setQuickSwitchEnabled(!gameIsBusy)
    }

    override fun onReplaceGame(gameInfo: LobbyGameInfo, layout: Int, gameEngine: Int, realMode: Boolean) {
        view.closeGame(layout)
        // Reset before the new game's fields are filled in openGame.
        model.getLayoutState(layout).clearState()
        // The new mode also applies to games opened after this one.
        model.isRealMode = realMode
        openGame(layout, gameInfo)
    }

    override fun onLeftSmallGameCloseClicked() = onFinishGame(model.leftSmallLayout)

    override fun onRightSmallGameCloseClicked() = onFinishGame(model.rightSmallLayout)

    /**
     * A closed small game frees its slot; when the big game closes, an open small game takes its
     * place, and with none left the screen goes back to the lobby.
     */
    override fun onFinishGame(layout: Int) {
        view.closeGame(layout)
        model.getLayoutState(layout).clearState()
        // A closed small game ends here; its slot stays free for the wheel.
        if (layout != model.bigLayout) return
        when {
            // Left is promoted first; the swap makes the closed slot the left small one, not shown
            // since it is closed.
            model.leftSmallLayoutState.isOpened -> onLeftSmallGameClicked()
            model.rightSmallLayoutState.isOpened -> onRightSmallGameClicked()
            else -> view.goToLobby()
        }
    }

    /**
     * Swaps the roles: e.g. big 1 and right 3 become big 3 and right 1; the old big game shrinks
     * only while still open.
     */
    override fun onRightSmallGameClicked() {
        if (!model.rightSmallLayoutState.isOpened) return
        val big = model.bigLayout
        model.bigLayout = model.rightSmallLayout
        model.rightSmallLayout = big
        view.maximizeGame(model.bigLayout)
        if (model.rightSmallLayoutState.isOpened) view.minimizeGameToRight(big)
    }

    override fun onLeftSmallGameClicked() {
        if (!model.leftSmallLayoutState.isOpened) return
        val big = model.bigLayout
        model.bigLayout = model.leftSmallLayout
        model.leftSmallLayout = big
        view.maximizeGame(model.bigLayout)
        if (model.leftSmallLayoutState.isOpened) view.minimizeGameToLeft(big)
    }

    override fun getNumberOfOpenedGames(): Int = model.layoutStates.values.count { it.isOpened }

    /**
     * The games the wheel offers: those that can run beside others and are not open yet.
     */
    override fun getAvailableGames(): List<LobbyGameInfo> {
        // Every slot with a gameId counts as taken.
        val opened = model.layoutStates.values.mapNotNull { it.gameId }
        return lobby.multipleGames.filter { it.id !in opened }
    }

    /**
     * A game picked from the wheel opens in the free small slot, left first; with none free it
     * replaces the big game.
     */
    override fun onGameItemClicked(gameInfo: LobbyGameInfo) {
        view.hideGamesWheel()
        when {
            !model.leftSmallLayoutState.isOpened -> {
                openGame(model.leftSmallLayout, gameInfo)
                view.minimizeGameToLeft(model.leftSmallLayout)
            }
            // The right slot is used only with the third game enabled; otherwise the big game is
            // replaced.
            model.isThirdGameEnabled && !model.rightSmallLayoutState.isOpened -> {
                openGame(model.rightSmallLayout, gameInfo)
                view.minimizeGameToRight(model.rightSmallLayout)
            }
            else -> onReplaceGame(gameInfo, model.bigLayout, gameInfo.engineType, model.isRealMode)
        }
    }

    override fun onAutoPlayStarted() {
        // Autoplay is tracked on the big slot only.
        model.bigLayoutState.isAutoPlayInProgress = true
        view.showGamesWheel()
    }

    override fun onAutoPlayStopped() {
        model.bigLayoutState.isAutoPlayInProgress = false
        view.hideGamesWheel()
    }

    override fun onLoggedIn() {
        // A login while already in real mode changes nothing.
        if (!model.isRealMode) switchFromFunToReal()
    }

    /**
     * A broken game is finished first: the one open here resumes in place, another one starts in
     * a new screen.
     */
    override fun resumeBrokenGame(gameId: String, switchingFromFunToReal: Boolean) {
        // Set first, so neither path checks broken games again.
        model.isSkipBrokenGameCheck = true
        // Resumes in place only for the game this screen opened for, outside a fun-to-real switch;
        // otherwise the lobby relaunches it in real mode.
        if (gameId == model.pendingGame.id && !switchingFromFunToReal) {
            openPendingGame()
        } else {
            view.switchGame(LaunchGameParams(gameId, isReal = true, skipBrokenGameCheck = true))
        }
    }

    override fun processBrokenGameLater() {
        model.isSkipBrokenGameCheck = true
        // An open big game means the dialog came from a fun-to-real switch, which then goes on;
        // otherwise the pending game opens.
        afterBrokenGamesCheck(model.bigLayoutState.isOpened)
    }

    override fun switchFromFunToReal() {
        model.isRealMode = true
        lobby.setRealMode(true)
        // After a skipped or finished check the games relaunch in real mode straight away.
        if (model.isSkipBrokenGameCheck) view.switchGamesToLoginState() else checkBrokenGames(true)
    }

    /**
     * A pending feature (K-Rise) announced while the screen is paused shows once it resumes.
     */
    override fun showPendingFeature(isPaused: Boolean) {
        // Waits if either the caller or the presenter reports being paused.
        if (isPaused || this.isPaused) {
            pendingFeature = true
            return
        }
        pendingFeature = false
        // With the K-Rise check skipped, the notice is dropped.
        if (!model.isSkipKRiseCheck) view.showKRisePendingDialog()
    }

    fun onDestroy() {
        // Disposes the pending broken games request, so its result no longer reaches the destroyed
        // view.
        disposables.clear()
    }
}

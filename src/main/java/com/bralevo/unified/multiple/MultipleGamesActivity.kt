package com.bralevo.unified.multiple

import com.bralevo.unified.LobbyApplication
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.bralevo.middle.userservice.BrokenGames
import com.bralevo.unified.R
import com.bralevo.unified.redirectToSplashScreen
import com.bralevo.unified.commons.dialogs.AlertButtonListener
import com.bralevo.unified.commons.dialogs.CommonDialogs
import com.bralevo.unified.commons.game.GameContract
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.multiple.MultipleGamesContract.Companion.LAYOUT_FIRST
import com.bralevo.unified.multiple.MultipleGamesContract.Companion.LAYOUT_SECOND
import com.bralevo.unified.multiple.MultipleGamesContract.Companion.LAYOUT_THIRD
import com.bralevo.unified.multiple.MultipleGamesContract.LayoutState
import com.bralevo.unified.utils.Logger
import com.bralevo.unified.view.SessionTimeTextView

/**
 * The screen that runs games, started for result by StartGameResultAction with the launch's
 * params in its intent: the game in the big slot, up to two more in the small ones, the games
 * wheel during autoplay, and the login timer. Leaving it for another game returns that game's
 * params as the result, for the lobby to launch.
 */
class MultipleGamesActivity : AppCompatActivity(), MultipleGamesContract.View, AlertButtonListener {

    private val gameContext = GameContext()
    /**
     * Reads the field on each access, so holders of the provider always see the screen's current
     * context.
     */
    private val gameContextProvider = object : GameContextProvider {
        override val gameContext: GameContext get() = this@MultipleGamesActivity.gameContext
    }
    lateinit var presenter: MultipleGamesContract.Presenter
        private set
    /**
     * Held until the player answers the launch-new dialog.
     */
    private var launchInNewScreen: LaunchGameParams? = null
    /**
     * Held for the broken games dialog's answer; only its first game can be resumed.
     */
    private var brokenGames: BrokenGames? = null
    /**
     * Mirrors the presenter's big slot through maximizeGame; it gates updateGameState and
     * switchGamesToLoginState.
     */
    private var bigLayout = LAYOUT_FIRST
    /**
     * The game in each open slot, by slot constant.
     */
    private val games = HashMap<Int, LobbyGameInfo>()
    /**
     * The mode of the last game opened; openGameInfo relaunches with it.
     */
    private var realMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // A new process (Android ended the app) has no configs yet: as the lobby screens, the
        // screen drops its saved games and goes to the splash screen, which opens the lobby.
        val needRedirectToSplashScreen = (application as LobbyApplication).middleLayer.needValidation()
        super.onCreate(if (needRedirectToSplashScreen) null else savedInstanceState)
        if (needRedirectToSplashScreen) {
            redirectToSplashScreen()
            return
        }
        val gameInfo = intent.getParcelableExtra<LobbyGameInfo>(EXTRA_GAME_INFO)
        // Without a game the screen closes with no result.
        if (gameInfo == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_multiple_games)
        // Missing flags read as false: fun mode, with both checks made.
        val model = MultipleGamesModel(gameInfo, intent.getBooleanExtra(EXTRA_REAL_MODE, false),
            intent.getBooleanExtra(EXTRA_SKIP_BROKEN_GAME_CHECK, false), intent.getBooleanExtra(EXTRA_SKIP_KRISE_CHECK, false))
        presenter = MultipleGamesPresenter(this, model, MultipleGamesPlatform.lobby)
        findViewById<View>(R.id.left_small_game_close).setOnClickListener { presenter.onLeftSmallGameCloseClicked() }
        findViewById<View>(R.id.right_small_game_close).setOnClickListener { presenter.onRightSmallGameCloseClicked() }
        presenter.onCreate()
    }

    override fun onStart() {
        super.onStart()
        // presenter stays unset when onCreate returned early (splash redirect or no game), so
        // every callback checks it.
        if (::presenter.isInitialized) presenter.onStart()
    }

    override fun onResume() {
        super.onResume()
        if (::presenter.isInitialized) presenter.onResume()
        (application as LobbyApplication).middleLayer.velveTecHelper.onResume(this)
    }

    override fun onPause() {
        (application as LobbyApplication).middleLayer.velveTecHelper.onPause()
        if (::presenter.isInitialized) presenter.onPause()
        super.onPause()
    }

    override fun onStop() {
        if (::presenter.isInitialized) presenter.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        // Only MultipleGamesPresenter has onDestroy, which disposes the pending broken games
        // request.
        if (::presenter.isInitialized) (presenter as? MultipleGamesPresenter)?.onDestroy()
        super.onDestroy()
    }

    fun getGameContextProvider(): GameContextProvider = gameContextProvider

    /**
     * Leaves the screen; with a result the lobby learns that the games were closed on purpose.
     */
    fun close(withResult: Boolean) {
        // Without setResult, the caller gets RESULT_CANCELED.
        if (withResult) setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Opens the game advisor page of the game in the browser.
     */
    fun openGameAdvisor(gameCode: String, realMode: Boolean) {
        // The URL arrives asynchronously; on failure it is only logged and nothing opens.
        MultipleGamesPlatform.lobby.getUrl(GAME_ADVISOR_URL_ID, gameCode)
            .subscribe({ url -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }, { Logger.e(it) })
    }

    // Slots

    private fun container(layout: Int): FrameLayout = findViewById(CONTAINERS.getValue(layout))

    /**
     * NO_GRAVITY makes the slot the big one, filling the parent; any other gravity makes a small
     * slot in that corner, a third of the parent in each direction.
     */
    private fun place(layout: Int, gravity: Int) {
        val container = container(layout)
        container.visibility = View.VISIBLE
        if (gravity == Gravity.NO_GRAVITY) {
            container.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            // setOnClickListener(null) leaves clickable set, so a slot that was small is reset
            // separately and stops taking touches as the big one.
            container.setOnClickListener(null)
            container.isClickable = false
        } else {
            val root = container.parent as View
            // Uses the parent's current size, which is 0 before its first layout; e.g. 1080 x 1920
            // gives 360 x 640.
            container.layoutParams = FrameLayout.LayoutParams(root.width / 3, root.height / 3, gravity)
            // Raised above the big slot, which fills the same parent.
            container.bringToFront()
            container.setOnClickListener {
                // The masked value must equal START exactly: END shares part of START's bits, so a
                // nonzero test would also be true for BOTTOM or END.
                if (gravity and Gravity.START == Gravity.START) presenter.onLeftSmallGameClicked() else presenter.onRightSmallGameClicked()
            }
        }
    }

    override fun openGame(layout: Int, gameInfo: LobbyGameInfo, realMode: Boolean) {
        games[layout] = gameInfo
        this.realMode = realMode
        container(layout).visibility = View.VISIBLE
        // replace drops any game already in this slot; commitNow makes the fragment findable by
        // tag at once.
        supportFragmentManager.beginTransaction()
            .replace(CONTAINERS.getValue(layout), GameSlotFragment.newInstance(layout, gameInfo, realMode), TAGS.getValue(layout))
            .commitNow()
    }

    override fun closeGame(layout: Int) {
        games.remove(layout)
        supportFragmentManager.findFragmentByTag(TAGS.getValue(layout))?.let {
            supportFragmentManager.beginTransaction().remove(it).commitNow()
        }
        container(layout).visibility = View.GONE
        // Each close button hides only if its tag says it belongs to this slot.
        showCloseButton(R.id.left_small_game_close, false, layout)
        showCloseButton(R.id.right_small_game_close, false, layout)
    }

    override fun maximizeGame(layout: Int) {
        // A slot turning big loses its close buttons.
        bigLayout = layout
        place(layout, Gravity.NO_GRAVITY)
        showCloseButton(R.id.left_small_game_close, false, layout)
        showCloseButton(R.id.right_small_game_close, false, layout)
    }

    override fun minimizeGameToRight(layout: Int) {
        place(layout, Gravity.BOTTOM or Gravity.END)
        showCloseButton(R.id.right_small_game_close, true, layout)
    }

    override fun minimizeGameToLeft(leftSmallLayout: Int) {
        place(leftSmallLayout, Gravity.BOTTOM or Gravity.START)
        showCloseButton(R.id.left_small_game_close, true, leftSmallLayout)
    }

    /**
     * A small slot's close button belongs to the game minimised there; it hides when that game
     * leaves the slot.
     */
    private fun showCloseButton(id: Int, show: Boolean, layout: Int) {
        val button = findViewById<View>(id)
        if (show) {
            // The tag records the owning slot, so hiding for another slot leaves this button
            // shown.
            button.tag = layout
            button.visibility = View.VISIBLE
            button.bringToFront()
        } else if (button.tag == layout) {
            button.visibility = View.GONE
        }
    }

    override fun updateGameState(layout: Int, state: LayoutState) {
        // Only the big game's busy state reaches gameContext; small games' states are not kept
        // here.
        if (layout == bigLayout) gameContext.isBusy = state.isGameBusy
    }

    override fun switchGame(launchGameParams: LaunchGameParams) {
        // The lobby launches the next game from these extras after this screen finishes; no game
        // info is passed.
        setResult(Activity.RESULT_OK, Intent()
            .putExtra(EXTRA_GAME_ID, launchGameParams.gameId)
            .putExtra(EXTRA_REAL_MODE, launchGameParams.isRealMode)
            .putExtra(EXTRA_SKIP_BROKEN_GAME_CHECK, launchGameParams.skipBrokenGameCheck)
            .putExtra(EXTRA_SKIP_KRISE_CHECK, launchGameParams.skipKriseCheck))
        finish()
    }

    override fun launchGameInNewActivity(launchGameParams: LaunchGameParams) {
        launchInNewScreen = launchGameParams
        // The params wait in launchInNewScreen until the answer comes back under
        // REQUEST_LAUNCH_NEW.
        MultipleGamesPlatform.lobby.commonDialogs.builder().message(getString(R.string.multiple_games_launch_new))
            .requestId(REQUEST_LAUNCH_NEW).button(CommonDialogs.BUTTON_ACCEPT, I18N["LOBBY_POPUP_CONTINUE"])
            .button(CommonDialogs.BUTTON_DECLINE, I18N["LOBBY_POPUP_CLOSE"]).show(this)
    }

    override fun goToLobby() = close(true)

    /**
     * Leaves the games for the lobby's login; the result asks the lobby to show it.
     */
    fun showLogin() {
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_SHOW_LOGIN, true))
        finish()
    }

    /**
     * Leaves for the lobby with this game, in the mode the last game opened in.
     */
    override fun openGameInfo(gameId: String, gameSource: String) = switchGame(LaunchGameParams(gameId, realMode))

    // Games wheel

    override fun setAvailableMultipleGames(games: List<LobbyGameInfo>) {
        val wheel = findViewById<LinearLayout>(R.id.games_wheel)
        // Rebuilt whole on each call, so games opened meanwhile drop out of the wheel.
        wheel.removeAllViews()
        for (game in games) {
            wheel.addView(Button(this).apply {
                // A game without a name shows its id.
                text = game.name ?: game.id
                setOnClickListener { presenter.onGameItemClicked(game) }
            })
        }
    }

    override fun showGamesWheel() {
        findViewById<View>(R.id.games_wheel).apply { visibility = View.VISIBLE; bringToFront() }
    }

    override fun hideGamesWheel() {
        findViewById<View>(R.id.games_wheel).visibility = View.GONE
    }

    override fun setQuickSwitchEnabled(enabled: Boolean) {
        // Only the wheel view's own enabled flag changes.
        findViewById<View>(R.id.games_wheel).isEnabled = enabled
    }

    // Login timer, loading, dialogs

    override fun canShowLoginTimer(showLoginTimer: Boolean): Boolean = showLoginTimer

    override fun setLoginTimer(secondsLeft: Long) {
        findViewById<SessionTimeTextView>(R.id.login_timer).apply {
            // Counts up from a start time of now minus secondsLeft; e.g. 90 sets the start 90 000
            // ms back, so the timer shows 1:30 elapsed.
            setSessionTimerState(true, System.currentTimeMillis() - secondsLeft * 1000)
            startUpdate()
        }
    }

    override fun showLoginTimerView() {
        findViewById<View>(R.id.login_timer).visibility = View.VISIBLE
    }

    override fun setLoadingView(loading: Boolean) {
        findViewById<View>(R.id.multiple_games_loading).visibility = if (loading) View.VISIBLE else View.GONE
    }

    override fun hideRegulationPanel() {
        findViewById<View>(R.id.login_timer).visibility = View.GONE
    }

    override fun showGameUnavailableMessage(gameNames: List<String>, isSwitchingFromRealToDemo: Boolean) {
        // The names follow the message, joined with ", ".
        MultipleGamesPlatform.lobby.commonDialogs.builder()
            .message(I18N["LOBBY_GAME_ERROR_GAME_UNAVAILABLE"] + " " + gameNames.joinToString()).show(this)
    }

    /**
     * Every open game goes on in real mode: the lobby opens the big one again for real.
     */
    override fun switchGamesToLoginState() {
        // Only the big game relaunches, in real mode and with no second broken games check; with
        // no big game nothing happens.
        games[bigLayout]?.let { switchGame(LaunchGameParams(it.id, true, skipBrokenGameCheck = true)) }
    }

    override fun showBrokenGamesDialog(brokenGames: BrokenGames, switchingFromFunToReal: Boolean) {
        this.brokenGames = brokenGames
        MultipleGamesPlatform.lobby.commonDialogs.builder()
            .message(getString(R.string.multiple_games_broken_games, brokenGames.games.joinToString { it.gameId }))
            .requestId(REQUEST_BROKEN_GAMES).extras(Bundle().apply { putBoolean(EXTRA_FUN_TO_REAL, switchingFromFunToReal) })
            .button(CommonDialogs.BUTTON_ACCEPT, I18N["LOBBY_POPUP_CONTINUE"])
            .button(CommonDialogs.BUTTON_DECLINE, I18N["LOBBY_POPUP_CLOSE"]).show(this)
    }

    override fun showKRisePendingDialog() {
        MultipleGamesPlatform.lobby.commonDialogs.builder().message(getString(R.string.multiple_games_krise_pending))
            .requestId(REQUEST_KRISE).show(this)
    }

    /**
     * Screen dialogs are handled here; any other request id belongs to a game.
     */
    override fun onAlertButtonClicked(requestId: Int, buttonType: Int, extras: Bundle?) {
        when (requestId) {
            REQUEST_BROKEN_GAMES -> {
                // Missing extras count as a plain check, not a fun-to-real switch.
                val funToReal = extras?.getBoolean(EXTRA_FUN_TO_REAL) ?: false
                // Only the first broken game can be resumed; a decline, or no game, puts them all
                // off.
                val game = brokenGames?.games?.firstOrNull()
                if (buttonType == CommonDialogs.BUTTON_ACCEPT && game != null) {
                    presenter.resumeBrokenGame(game.gameId, funToReal)
                } else {
                    presenter.processBrokenGameLater()
                }
            }
            // A decline leaves the open games as they are.
            REQUEST_LAUNCH_NEW -> launchInNewScreen?.takeIf { buttonType == CommonDialogs.BUTTON_ACCEPT }
                ?.let { presenter.onLaunchGameInNewScreenConfirmed(it) }
            REQUEST_KRISE -> {}
            else -> for (tag in TAGS.values) {
                (supportFragmentManager.findFragmentByTag(tag) as? GameSlotFragment)?.gameView?.let {
                    // Every slot's game view gets the answer, whichever game's dialog it was.
                    AlertButtonClickedAction<Any>(requestId, buttonType, extras).call(it)
                }
            }
        }
    }

    /**
     * The state of the game in the big slot that other parts of the screen check.
     */
    class GameContext {
        /**
         * Written only for the big slot, by updateGameState.
         */
        var isBusy = false
    }

    interface GameContextProvider {
        val gameContext: GameContext
    }

    companion object {
        const val EXTRA_GAME_ID = "gameID"
        const val EXTRA_REAL_MODE = "realMode"
        const val EXTRA_GAME_INFO = "gameInfo"
        const val EXTRA_SKIP_BROKEN_GAME_CHECK = "SKIP_BROKEN_GAME_CHECK_KEY"
        const val EXTRA_SKIP_KRISE_CHECK = "SKIP_KRISE_CHECK_KEY"
        const val EXTRA_SHOW_LOGIN = "showLogin"
        private const val EXTRA_FUN_TO_REAL = "funToReal"
        private const val GAME_ADVISOR_URL_ID = "game_advisor"
        private const val REQUEST_BROKEN_GAMES = 10001
        private const val REQUEST_LAUNCH_NEW = 10002
        private const val REQUEST_KRISE = 10003

        /**
         * getValue throws for any value that is not one of the three slot constants.
         */
        private val CONTAINERS = mapOf(
            LAYOUT_FIRST to R.id.game_layout_first, LAYOUT_SECOND to R.id.game_layout_second, LAYOUT_THIRD to R.id.game_layout_third)

        /**
         * The slot fragments' tags; the debug window finds the first game under "firstGameFragment".
         */
        private val TAGS = mapOf(
            LAYOUT_FIRST to "firstGameFragment", LAYOUT_SECOND to "secondGameFragment", LAYOUT_THIRD to "thirdGameFragment")

        /**
         * The keys must match onCreate; without EXTRA_GAME_INFO the screen finishes at once.
         */
        @JvmStatic
        fun createIntent(context: Context, launchGameParams: LaunchGameParams): Intent =
            Intent(context, MultipleGamesActivity::class.java)
                .putExtra(EXTRA_GAME_ID, launchGameParams.gameId)
                .putExtra(EXTRA_REAL_MODE, launchGameParams.isRealMode)
                .putExtra(EXTRA_GAME_INFO, launchGameParams.gameInfo)
                .putExtra(EXTRA_SKIP_BROKEN_GAME_CHECK, launchGameParams.skipBrokenGameCheck)
                .putExtra(EXTRA_SKIP_KRISE_CHECK, launchGameParams.skipKriseCheck)
    }
}

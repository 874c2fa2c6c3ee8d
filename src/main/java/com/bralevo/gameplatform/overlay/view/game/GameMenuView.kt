/*
 * Runs the in-game menu overlay. It looks up the top bar, bottom bar and menu button views from
 * the layout given to AbstractView, then fills them from lobby settings and from the regulation
 * rules for the current real or fun mode. The init block configures everything in a fixed order
 * and subscribes to game mode changes last; each change re-runs the clock and regulation button
 * setup. Callers push state in through setBalance, setPlayingMode and the visibility setters, and
 * hear back through GameMenuListener. Lifecycle callbacks start and stop the clock and release
 * both subscriptions, and a built regulations panel is fed by EventBus events once
 * registerBusEventHandler has been called.
 */
package com.bralevo.gameplatform.overlay.view.game

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.bralevo.gameplatform.GameLaunchMode
import com.bralevo.gameplatform.NCGamePlatform
import com.bralevo.gameplatform.R
import com.bralevo.gameplatform.component.ComponentProvider
import com.bralevo.gameplatform.event.regulation.SpainPanelVisibilityEvent
import com.bralevo.gameplatform.event.regulation.UpdateSpainRegulationsEvent
import com.bralevo.gameplatform.event.regulation.UpdateTimeSpainRegulationsEvent
import com.bralevo.gameplatform.overlay.view.AbstractView
import com.bralevo.gameplatform.regulations.RegulationsRules
import com.bralevo.nativeclient.utils.ViewUtils
import com.bralevo.unified.commons.AndroidUtils
import com.bralevo.unified.commons.localization.I18N
import de.greenrobot.event.EventBus
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import rx.Subscription

/**
 * childFragmentManager is used only to host the net loss cool-down panel; componentProvider
 * supplies the regulation, the game config and the core and network managers.
 */
class GameMenuView(
        val childFragmentManager: FragmentManager, view: View, context: Context, private val componentProvider: ComponentProvider
) : AbstractView(view, context) {

    //views
    private val lobby = NCGamePlatform.get().getLobby()
    private val coinsImage: ImageView
    private val balanceTextView: TextView
    private val playForFunLabel: TextView
    private val logo: ImageView
    private val gameCodeLabel: View
    private val gameCodeTextView: TextView
    private val respGamingLabel: View
    private val respGamingImage: View
    private val menuButtonContainer: View
    private val menuButton: View
    private val bottomBar: View
    private var regulationButtonContainer: FrameLayout
    /**
     * Obtained from the lobby for every mode, but it enters the view tree only through
     * setRegulationButton.
     */
    private var skRegulationButton: IRegulationButton
    //top layout fields
    private val versionLabel: TextView
    private val textViewUserName: TextView
    private val userNameContainer: View
    private val topLayout: LinearLayout

    /**
     * Stays null until setupClockWidget runs, which needs the lobby clock enabled and the rules to
     * allow it for the mode, so every use is null-guarded.
     */
    private var topClockWidget: IClockWidget? = null
    private var topUserName: TextView? = null
    /**
     * Set by setServerTimeEnabled and released in onActivityDestroy.
     */
    private var serverTimeOffsetSubscription: Subscription? = null

    //Regulations panel
    private var regulationsPanel: IGameRegulationsPanel? = null
    /**
     * Stays 0 until a regulations panel is built; it is then added to the menu button's top
     * margin.
     */
    private var regulationsPanelHeight = 0
    private var gameModeSubscription: Disposable? = null
    /**
     * Decides per real or fun mode whether the regulation button, clock widget and session timer
     * may appear.
     */
    private val regulationsRules: RegulationsRules = RegulationsRules(componentProvider.getRegulation().getType(), lobby)

    /**
     * Read from licensee settings only inside setupClockWidget, so without a clock widget
     * setPlayingMode always hides the user name container.
     */
    private var showUserName = false

    /**
     * The setter updates both views and notifies every listener, even when the value is unchanged.
     */
    var isEnabled = true
        set(enabled) {
            field = enabled
            menuButton.isEnabled = enabled
            menuButtonContainer.isEnabled = enabled
            fireGameMenuStateChanged(enabled)

        }

    /**
     * Listeners are called in the order they were added; adding one twice makes it fire twice.
     */
    private val listeners = ArrayList<GameMenuListener>()

    // Disables the pressed view for a short time to avoid repeated clicks
    private val menuButtonListener = { v: View ->
        v.isEnabled = false
        v.postDelayed({ v.isEnabled = true }, COOLDOWN_MILLIS)
        fireMenuButtonPressed()
    }


    /**
     * The field lookups must run before the set* and init* calls below, because those calls read
     * the fields.
     */
    init {

        coinsImage = findViewById(R.id.coinsImage)
        balanceTextView = findViewById(R.id.balance)
        playForFunLabel = findViewById(R.id.playingForFunLabel)
        logo = findViewById(R.id.bralevoLogo)
        gameCodeLabel = findViewById(R.id.gameCodeLabel)
        gameCodeTextView = findViewById(R.id.gameCodee)
        respGamingLabel = findViewById(R.id.responsibleGamingLabel)
        respGamingImage = findViewById(R.id.responsibleGamingImage)
        menuButtonContainer = findViewById(R.id.menuButtonContainer)
        menuButton = findViewById(R.id.menuButton)
        bottomBar = findViewById(R.id.bottomBar)
        regulationButtonContainer = findViewById(R.id.regulationButtonContainer)
        skRegulationButton = lobby.getRegulationButton(regulationButtonContainer)
        if (context.getResources().getBoolean(R.bool.is_logo_in_game_visible)) {
            logo.setImageResource(R.drawable.default_icon)
        }

        // top views
        versionLabel = findViewById(ID_VERSION_LABEL)
        textViewUserName = findViewById(R.id.userName)
        val userNameLabel = findViewById<TextView>(R.id.userNameLabel)
        userNameContainer = findViewById(R.id.userNameContainer)
        topLayout = findViewById(R.id.top_layout)

        // Real mode is read once here for the initial setup; later changes arrive through
        // subscribeOnGameModeChange.
        val isRealMode = lobby.getUserGameService().isRealMode

        setClockWidget(isRealMode)
        setRegulationButton(isRealMode)
        setVersion()
        // The bottom bar always starts in play-for-fun mode, so the game code and responsible
        // gaming views begin hidden.
        setBottomBarMode(BOTTOM_BAR_MODE_PLAY_FOR_FUN)
        setBalanceType(BALANCE_TYPE_GOOD)
        initListeners()
        initCheatsView()
        initRegulationsView()
        // Subscribed last so that any early emission finds every view and field already set up.
        subscribeOnGameModeChange()

        userNameLabel.text = I18N["GAMEUI_BOTTOM_BAR_USERNAME_TITLE"]
    }

    private fun setRegulationButton(isRealMode: Boolean) {
        // The parent check keeps the view from being added a second time, which ViewGroup.addView
        // would reject with an exception.
        if (regulationsRules.canShowRegulationButton(isRealMode) && skRegulationButton.view.parent == null) {
            regulationButtonContainer.addView(skRegulationButton.view)
        }
    }

    /**
     * Shows, updates or hides the clock widget according to the regulation rules for the given mode.
     */
    private fun setClockWidget(isRealMode: Boolean) {
        // While the lobby clock is disabled nothing changes, including an already shown widget.
        if (lobby.isClockEnable()) {
            if (regulationsRules.canShowClockWidget(isRealMode)) {
                if (topClockWidget == null) {
                    setupClockWidget()
                } else {
                    updateClockWidgetViews(topClockWidget)
                    setClockVisibility(true)
                }
            } else if (topClockWidget != null && topClockWidget!!.isClockWidgetEnable) {
                setClockVisibility(false)
            }
        }
    }

    private fun setClockVisibility(visible: Boolean) {
        // Keeps the widget's enabled flag and its view visibility in step.
        topClockWidget?.let { it.isClockWidgetEnable = visible }
        topClockWidget?.let { it.getView().visibility = if (visible) View.VISIBLE else View.GONE }
    }

    private fun setupClockWidget() {
        val clockWidget = lobby.getClockWidget(context)
        clockWidget.isClockWidgetEnable = lobby.isClockEnable()
        findViewById<FrameLayout>(R.id.clock_widget_container).addView(clockWidget.getView())
        topUserName = clockWidget.topUserName
        // Starts hidden; setBottomBarVisibility shows it when the bottom bar is hidden in real
        // mode.
        topUserName!!.visibility = View.GONE
        showUserName = lobby.getLicenseeSettings().showUserName

        updateClockWidgetViews(clockWidget)
        // Assigned before the branch below, because setPrefix and setServerTimeEnabled act through
        // topClockWidget and would do nothing while it is null.
        topClockWidget = clockWidget

        // With local time a prefix label is shown; otherwise the clock follows the server time
        // offset when that option is on.
        if (lobby.getLicenseeSettings().showLocalTime) {
            topClockWidget?.setPrefix(I18N["GAMEUI_TOP_BAR_LOCAL_TIME_PREFIX"])
        } else {
            checkServerTimeOption()
        }
    }

    private fun updateClockWidgetViews(clockWidget: IClockWidget?) {
        val isRealMode = lobby.getUserGameService().isRealMode

        // The timer shows only when both the regulation type and the rules for the current mode
        // allow it.
        clockWidget?.showTimer(lobby.getRegulationType()
                .isInGameLoggedInUserSessionTimerEnabled() && regulationsRules.canClockWidgetShowTimer(isRealMode))

        clockWidget?.setTimerFormat(lobby.getUserSessionTimerFormat(), lobby.getGameSessionTimerFormat())
        // The non-null assertion holds for both callers: one passes a freshly created widget, the
        // other passes topClockWidget only after checking that it is not null.
        clockWidget!!.setRegulationEnabled(
                lobby.getRegulationType().isRegulationLogoEnabled(),
                lobby.getRegulationType().isRegulationLabelEnabled())

        clockWidget.showClock(lobby.isInGameClockEnabled())
        // The game session timer is enabled only in real launch mode and only when the regulation
        // type allows it.
        clockWidget.updateGameSessionTimer(
                lobby.getRegulationType().isLoggedInGameSessionTimerEnabled() && lobby.getGameLaunchMode() === GameLaunchMode.REAL_MODE,
                true)
    }

    private fun subscribeOnGameModeChange() {
        // Each emission carries the real-mode flag.
        gameModeSubscription = lobby.getUserGameService().gameModeObservable().subscribe(Consumer { b ->
            setClockWidget(b)
            // The container gets the button once, when the rules first allow it.
            setRegulationButton(b)
        })
    }

    override fun onActivityStart() {
        super.onActivityStart()
        // Showing and hiding the clock follows activity start and stop.
        startUpdateTime()
    }

    override fun onActivityStop() {
        super.onActivityStop()
        stopUpdateTime()
    }

    override fun onActivityConfigurationChanged() {
        super.onActivityConfigurationChanged()
        // The top margin is reapplied after a configuration change, but only when a regulations
        // panel exists.
        if (regulationsPanel != null) {
            configureTopLayout()
        }
    }

    override fun onActivityDestroy() {
        // Copied to a local value so the null check and the unsubscribe act on the same reference.
        val localSubscription = serverTimeOffsetSubscription
        if (localSubscription != null && !localSubscription.isUnsubscribed) {
            localSubscription.unsubscribe()
        }
        if(gameModeSubscription != null && gameModeSubscription!!.isDisposed.not()) {
            gameModeSubscription!!.dispose()
        }
    }

    //GameMenuView methods
    fun addOnGameMenuStateChangeListener(listener: GameMenuListener) {
        listeners.add(listener)
    }

    fun removeOnGameMenuStateChangeListener(listener: GameMenuListener) {
        listeners.remove(listener)
    }

    fun setBalance(balance: Long) {
        // Posted to the layout's message queue, so the text and icon update later on the UI
        // thread.
        layout.post {
            balanceTextView.setText(lobby.formatMoney(balance))

            // The threshold is inclusive: a balance of 1000 shows the alert icon, and 1001 shows
            // the coins icon.
            val balanceType = if (balance <= MIN_NON_ALERT_BALANCE) BALANCE_TYPE_ALERT else BALANCE_TYPE_GOOD
            setBalanceType(balanceType)
        }

    }

    fun setPlayingMode(real: Boolean) {
        if (!real) {
            playForFunLabel.setText(I18N["GAMEUI_BOTTOM_BAR_PLAYING_FOR_FUN"])
            // Fun mode resets the shown balance to 100000, which is above the alert threshold, so
            // the coins icon appears.
            setBalance(DEFAULT_BALANCE)
        } else {
            playForFunLabel.setText(I18N["GAMEUI_BOTTOM_BAR_PLAYING_FOR_REAL"])
        }
        // username panel includes username and title
        if (!showUserName) {
            userNameContainer.visibility = View.GONE
        } else {
            // Shown only in real launch mode, even when the licensee enables user names.
            userNameContainer.visibility = if (GameLaunchMode.REAL_MODE == lobby.getGameLaunchMode()) View.VISIBLE else View.GONE
            textViewUserName.text = lobby.getUserName()
        }
    }

    fun setMenuButtonVisibility(visible: Boolean) {
        // INVISIBLE keeps the container's space in the layout, unlike GONE.
        menuButtonContainer.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun setRegulationButtonEnabled(enabled: Boolean) {
        skRegulationButton.isEnabled = enabled
    }

    fun setRegulationButtonVisible(visible: Boolean) {
        skRegulationButton.setVisible(visible)
    }

    fun setRegulationsPanelVisibility(visible: Boolean) {
        if (regulationsPanel != null) {
            if (topClockWidget != null) {
                // The clock view follows the panel's visibility.
                topClockWidget?.getView()?.visibility = if (visible) View.VISIBLE else View.GONE
            }
            // Table games always keep the panel GONE, whatever visible asks for.
            regulationsPanel!!.setVisibility(if (visible && !componentProvider.getGameConfig().getSettings().isTableGame()) View.VISIBLE else View.GONE)
        }

    }

    fun setBottomBarVisibility(visible: Boolean) {
        bottomBar.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        topUserName?.let { topUserName ->
            if (GameLaunchMode.REAL_MODE == this.lobby.getGameLaunchMode() && !visible && showUserName) {
                topUserName.visibility = View.VISIBLE
                topUserName.text = lobby.getUserName()
            } else {
                topUserName.visibility = View.GONE
            }
        }
    }

    fun checkServerTimeOption() {
        setServerTimeEnabled(lobby.isServerTimeEnabled())
    }

    /**
     * Updates the session timer state and applies the server time offset to the clock when it is available.
     */
    fun setServerTimeEnabled(enabled: Boolean) {
        // The session timer state is applied whether or not server time ends up enabled.
        topClockWidget?.setSessionTimerState(
                regulationsRules.timerShouldTick(lobby.getGameLaunchMode()),
                lobby.getSessionStartTime())
        if (lobby.hasServerTimeSetting() && GameLaunchMode.REAL_MODE == lobby.getGameLaunchMode() && enabled) {
            // A received offset is applied to the clock; an error resets the offset to 0.
            serverTimeOffsetSubscription =
                    lobby.getServerTimeOffset().subscribe({ timeOffset -> topClockWidget?.setTimeOffset(timeOffset!!) }) { ignored -> topClockWidget?.setTimeOffset(0) }
        } else {
            topClockWidget?.setTimeOffset(0)
        }
    }

    fun onUserLoggedIn() {
        // Re-runs the regulations setup against the lobby's current launch mode and licensee
        // config.
        initRegulationsView()
    }

    fun registerBusEventHandler(bus: EventBus) {
        // The onEvent handlers are registered only when a regulations panel exists; unregistering
        // checks the same condition.
        if (regulationsPanel != null) {
            bus.register(this)
        }
    }

    fun unregisterBusEventHandler(bus: EventBus) {
        if (regulationsPanel != null) {
            bus.unregister(this)
        }
    }

    //Regulations
    fun onEvent(event: SpainPanelVisibilityEvent) {
        if (regulationsPanel != null) {
            regulationsPanel!!.setVisibility(if (event.isVisible && !componentProvider.getGameConfig().getSettings().isTableGame()) View.VISIBLE else View.GONE)
        }
    }

    fun onEvent(event: UpdateSpainRegulationsEvent) {
        if (regulationsPanel != null) {
            // The limit difference is wins minus bets; for example, wins of 50 and bets of 80 give
            // -30.
            regulationsPanel!!.updateLimitDifference(event.wins - event.bets)
            regulationsPanel!!.updateTimeLimit(event.time)
            regulationsPanel!!.updateBets(event.bets)
            regulationsPanel!!.updateWins(event.wins)
        }
    }

    fun onEvent(event: UpdateTimeSpainRegulationsEvent) {
        if (regulationsPanel != null) {
            regulationsPanel!!.updateTimeLimit(event.time)
        }

    }

    private fun initRegulationsView() {
        val container = findViewById<FrameLayout>(R.id.regulations_view_stub)
        val licenseeConfig = componentProvider.getRegulation().getLicenseeConfig()
        // The panel is built only when time-and-loss is enabled, the game is not a table game and
        // the launch mode is real.
        if (licenseeConfig.timeAndLossEnabled
                && !componentProvider.getGameConfig().getSettings().isTableGame()
                && GameLaunchMode.REAL_MODE == lobby.getGameLaunchMode()) {
            val panel = lobby.getGameRegulationsPanel(context)
            panel.setCurrency(NCGamePlatform.get().getLobby().getCurrencySign())
            container.addView(panel.view)

            regulationsPanel = panel
            // The height comes from a dimension resource rather than from the panel's measured
            // size.
            regulationsPanelHeight = context.getResources().getDimensionPixelSize(R.dimen.game_top_panel_height)

            configureTopLayout()
        } else if (licenseeConfig.netLossCoolDownEnabled && GameLaunchMode.REAL_MODE == lobby.getGameLaunchMode()) {
            lobby.showNetLossCoolDownPanel(R.id.regulations_view_stub, childFragmentManager)
        }
    }

    private fun initCheatsView() {
        if (lobby.isCheatsEnabled(context)) {
            val viewStubCheats = findViewById<ViewStub>(R.id.cheats_view_stub)
            val cheatsView = CheatsView(context)
            cheatsView.setCoreManager(componentProvider.getCoreManager())
            cheatsView.setNetworkManager(componentProvider.getNetworkManager())
            // The stub is swapped for the cheats view only when the lobby enables cheats for this
            // context.
            ViewUtils.replaceView(viewStubCheats, cheatsView)
        }
    }

    //Listeners init
    private fun initListeners() {
        menuButtonContainer.setOnClickListener(menuButtonListener)
    }

    /**
     * Moves the menu button container below the regulations panel
     */
    private fun configureTopLayout() {

        val topLayoutParams = topLayout.layoutParams as ViewGroup.MarginLayoutParams
        val menuBtnParams = menuButtonContainer.layoutParams as ViewGroup.MarginLayoutParams
        // Worked example: a top layout margin of 10 px plus a panel height of 48 px puts the menu
        // button at 58 px.
        menuBtnParams.topMargin = topLayoutParams.topMargin + regulationsPanelHeight

    }

    private fun startUpdateTime() = topClockWidget?.show()

    private fun stopUpdateTime() = topClockWidget?.hide()

    private fun setVersion() {
        // When showVersionName is false, the label is left untouched.
        if (AndroidUtils.getResourceBooleanById(context, R.bool.showVersionName)) {
            versionLabel.text = lobby.getVersionLabel(context)
            if (AndroidUtils.getResourceBooleanById(context, R.bool.showVersionAppGameMenu)) {
                versionLabel.visibility = View.VISIBLE
            } else {
                versionLabel.visibility = View.GONE
            }
        }
    }

    private fun setBalanceType(balanceType: Int) {
        // Any value other than BALANCE_TYPE_GOOD shows the alert drawable.
        coinsImage.setImageResource(if (balanceType == BALANCE_TYPE_GOOD) R.drawable.coins else R.drawable.alert)
    }

    private fun setBottomBarMode(bottomBarMode: Int) {
        if (bottomBarMode == BOTTOM_BAR_MODE_PLAY_FOR_FUN || bottomBarMode == BOTTOM_BAR_MODE_RESP_GAMING) {
            val playForFun = bottomBarMode == BOTTOM_BAR_MODE_PLAY_FOR_FUN

            gameCodeTextView.visibility = if (playForFun) View.GONE else View.VISIBLE
            gameCodeLabel.visibility = if (playForFun) View.GONE else View.VISIBLE
            respGamingImage.visibility = if (playForFun) View.GONE else View.VISIBLE
            respGamingLabel.visibility = if (playForFun) View.GONE else View.VISIBLE
            playForFunLabel.visibility = if (playForFun) View.VISIBLE else View.GONE

            // A width of 0 collapses the logo. This happens when the resource disables the bottom
            // bar logo or when the mode is not play-for-fun.
            if (!AndroidUtils.getResourceBooleanById(context, R.bool.showLogoBottomBar) || !playForFun) {
                val lp = logo.layoutParams
                lp.width = 0
            }
        } else {
            // Only the two BOTTOM_BAR_MODE constants are accepted; any other value throws.
            throw IllegalArgumentException("Incorect Bottom Bar mode")
        }
    }

    private fun fireMenuButtonPressed() {
        for (listener in listeners) {
            listener.menuButtonPressed()
        }
    }

    private fun fireGameMenuStateChanged(enabled: Boolean) {
        for (listener in listeners) {
            listener.gameMenuStateChanged(enabled)
        }
    }

    /**
     * Implemented by callers registered through addOnGameMenuStateChangeListener.
     */
    interface GameMenuListener {
        fun menuButtonPressed()
        fun gameMenuStateChanged(enabled: Boolean)
    }

    companion object {

        private val ID_VERSION_LABEL = R.id.gameMenuVersionLabel

        private val BOTTOM_BAR_MODE_PLAY_FOR_FUN = 0
        private val BOTTOM_BAR_MODE_RESP_GAMING = 1

        private val BALANCE_TYPE_GOOD = 0
        private val BALANCE_TYPE_ALERT = 1

        /**
         * A balance at or below this value switches the coins icon to the alert icon.
         */
        private val MIN_NON_ALERT_BALANCE: Long = 1000
        private val DEFAULT_BALANCE: Long = 100000

        /**
         * The length of time in milliseconds that the pressed view stays disabled after a click.
         */
        private const val COOLDOWN_MILLIS = 300L
    }
}

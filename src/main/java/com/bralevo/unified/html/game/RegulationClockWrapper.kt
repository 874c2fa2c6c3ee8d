/*
 * Attaches a regulation clock widget from the lobby to the game's root view and keeps it matched
 * to the user's game mode. Construction subscribes to game-mode changes, and each change calls
 * showClockWidget: it builds the widget on first use, refreshes it afterwards, or hides it.
 * showClockWidget acts only when the lobby clock is enabled and the game technology is in the
 * licensee's allowed set. Activity start and stop call show and hide on the widget, and
 * onActivityDestroy releases both subscriptions. Setup casts the root view to FrameLayout, so any
 * other view type throws.
 */
package com.bralevo.unified.html.game

import android.annotation.SuppressLint
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.bralevo.gameplatform.overlay.view.game.IClockWidget
import com.bralevo.unified.commons.GamesLobbyInterface
import com.bralevo.unified.commons.game.GameWrapper
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.model.GameInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import rx.Subscription

/**
 * Class provides regulation clock functionality for games
 */
class RegulationClockWrapper(private val view: View,
                             private val lobby: GamesLobbyInterface,
                             private val gameWrapper: GameWrapper,
                             private val gameTechnology: GameInfo.GameTechnology?) {

    private var topClockWidget: IClockWidget? = null

    private var topUserName: TextView? = null
    private var showUserName = false

    private var serverTimeOffsetSubscription: Subscription? = null
    private var gameModeSubscription: Disposable? = null

    init {
        subscribeOnGameModeChange()
    }

    /**
     * Shows/hides regulation clock
     */
    fun showClockWidget(isRealMode: Boolean) {
        // When the panel is not enabled, the call does nothing and leaves an existing widget in
        // its current state.
        if (isRegulationPanelEnabled())
            if (gameWrapper.canShowRegulationClock(isRealMode)) {
                if (topClockWidget == null) {
                    setupClockWidget(isRealMode)
                } else {
                    updateClockWidgetViews(isRealMode)
                }
                setClockVisibility(isVisible = true)
            } else {
                // Hides the widget only if it exists and is currently enabled, which also keeps
                // setClockVisibility's !! off a null widget.
                topClockWidget?.takeIf { it.isClockWidgetEnable }?.apply {
                    setClockVisibility(isVisible = false)
                }
            }
    }

    /**
     * Requires an existing widget and throws otherwise; making the widget visible also starts its
     * time updates.
     */
    private fun setClockVisibility(isVisible: Boolean) = topClockWidget!!.run {
        isClockWidgetEnable = isVisible
        getView().visibility = if (isVisible) View.VISIBLE else View.GONE
        if (isVisible) startUpdateTime()
    }

    /**
     * Creates the widget once and adds it to the root view. Local-time licensees get a prefix
     * label; the others get server-time and session-timer settings before the views are refreshed.
     */
    private fun setupClockWidget(isRealMode: Boolean) {
        lobby.getClockWidget(view.context).also {
            topClockWidget = it
            (view as FrameLayout).addView(it!!.getView())
            it.isClockWidgetEnable = isRegulationPanelEnabled()
            if (lobby.licenseeSettings.showLocalTime) {
                it.setPrefix(I18N.get("GAMEUI_TOP_BAR_LOCAL_TIME_PREFIX"))
            } else {
                checkServerTimeOption()
            }
        }
        updateClockWidgetViews(isRealMode)
    }

    @SuppressLint("SetTextI18n")
    private fun updateClockWidgetViews(isRealMode: Boolean) = topClockWidget!!.run {
        // The login timer follows the lobby's real-mode flag, while the game session timer below
        // follows the isRealMode argument.
        val loginTimerEnabled = lobby.isLoginTimerEnabled && lobby.isRealMode
        showTimer(loginTimerEnabled)
        setTimerFormat(lobby.userSessionTimerFormat, lobby.gameSessionTimerFormat)
        showClock(lobby.isInGameClockEnabled)
        setRegulationEnabled(lobby.regulationType.isRegulationLogoEnabled, lobby.regulationType.isRegulationLabelEnabled)
        updateGameSessionTimer(lobby.regulationType.isLoggedInGameSessionTimerEnabled && isRealMode, true)

        // The !! throws if the user name view is null; the view starts hidden until the settings
        // below decide whether to show it.
        this@RegulationClockWrapper.topUserName = topUserName.also {
            it!!.visibility = View.GONE
        }

        // The user name appears only when the licensee allows it and the game is in real mode.
        showUserName = lobby.licenseeSettings.showUserName
        if (!showUserName) {
            topUserName?.visibility = View.GONE
        } else {
            topUserName?.visibility = if (isRealMode) View.VISIBLE else View.GONE
            topUserName?.text = lobby.userInfo.loginCredentials.userName
        }
    }

    private fun checkServerTimeOption() {
        setServerTimeEnabled(lobby.isServerTimeEnabled)
    }

    /**
     * The session timer state is always updated. A server offset is followed only with a
     * server-time setting, real mode and enabled; errors and every other case set the offset to 0.
     */
    private fun setServerTimeEnabled(enabled: Boolean) {
        topClockWidget?.run {
            setSessionTimerState(lobby.isRealMode, lobby.sessionStartTime)
        }
        if (lobby.hasServerTimeSetting() && lobby.isRealMode && enabled) {
            serverTimeOffsetSubscription = lobby.serverTimeOffset.subscribe({
                topClockWidget?.setTimeOffset(it)
            }, {topClockWidget?.setTimeOffset(0)})
        } else {
            topClockWidget?.setTimeOffset(0)
        }
    }

    /**
     * Mode changes are delivered on the main thread because showClockWidget changes views.
     */
    private fun subscribeOnGameModeChange() {
        gameModeSubscription = lobby.userGameService.gameModeObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    showClockWidget(it)
                }
    }

    fun onActivityStart() {
        startUpdateTime()
    }

    fun onActivityStop() {
        stopUpdateTime()
    }

    /**
     * Releases both subscriptions if they are still active; the widget stays attached to the view.
     */
    fun onActivityDestroy() {
        serverTimeOffsetSubscription?.takeIf {
            !it.isUnsubscribed
        }?.apply { unsubscribe() }
        gameModeSubscription?.takeIf {
            !it.isDisposed
        }?.apply { dispose() }
    }

    private fun startUpdateTime() {
        topClockWidget?.show()
    }

    private fun stopUpdateTime() {
        topClockWidget?.hide()
    }

    private fun isRegulationPanelEnabled(): Boolean {
        // A missing set counts as empty, so the panel stays disabled; a null game technology
        // matches only if the set contains null.
        val allowedTechnologies = lobby.licenseeSettings.htmlRegulationPanelAllowedGameTechnologies ?: HashSet()
        return lobby.isClockEnable && allowedTechnologies.contains(gameTechnology)
    }
}

package com.bralevo.gameplatform.regulations

import com.bralevo.gameplatform.GameLaunchMode
import com.bralevo.unified.commons.GamesLobbyInterface
import com.bralevo.unified.commons.model.RegulationType

/**
 * What a native game's bar shows under a regulation: the regulation button and the session timer
 * are for real-money play, the clock shows when the lobby enables it or its timer shows.
 */
class RegulationsRules(private val type: RegulationType?, private val lobby: GamesLobbyInterface) {

    /**
     * A null regulation type never shows the button, and fun play never shows it either.
     */
    fun canShowRegulationButton(isRealMode: Boolean): Boolean = isRealMode && type?.isRegulationLogoEnabled == true

    /**
     * In fun play the clock shows only when the lobby turns the in-game clock on.
     */
    fun canShowClockWidget(isRealMode: Boolean): Boolean = lobby.isInGameClockEnabled || canClockWidgetShowTimer(isRealMode)

    fun canClockWidgetShowTimer(isRealMode: Boolean): Boolean = isRealMode && lobby.isLoginTimerEnabled

    /**
     * Only a REAL_MODE launch makes the timer tick, whatever else the lobby enables.
     */
    fun timerShouldTick(launchMode: GameLaunchMode): Boolean = launchMode == GameLaunchMode.REAL_MODE
}

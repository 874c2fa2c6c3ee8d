package com.bralevo.gameplatform.overlay.view.game

import android.view.View
import android.widget.TextView

/**
 * The clock bar over a game: the clock, the login and game session timers, the regulation logo
 * and label, and the user name. Off (isClockWidgetEnable false) it shows and ticks nothing.
 */
interface IClockWidget {
    var isClockWidgetEnable: Boolean
    var topUserName: TextView

    fun getView(): View
    fun show()
    fun hide()
    fun setDateFormat(format: String)
    fun setPrefix(prefix: String)

    /**
     * The device clock's difference from the server's, in ms; the clock shows the device time
     * less it.
     */
    fun setTimeOffset(timeOffset: Long)
    fun showTimer(enable: Boolean)
    fun showClock(enable: Boolean)
    fun setSessionTimerState(isLoggedIn: Boolean, sessionStartTime: Long)
    fun setRegulationEnabled(isLogoEnabled: Boolean, isLabelEnabled: Boolean)
    fun setTimerFormat(userSessionTimerFormat: String, gameSessionTimerFormat: String)
    /**
     * A real-mode flag is passed in on each call, so the widget itself doesn't track the play
     * mode.
     */
    fun updateGameSessionTimer(isRealMode: Boolean, newSession: Boolean)
}

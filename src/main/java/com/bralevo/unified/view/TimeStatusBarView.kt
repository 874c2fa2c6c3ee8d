package com.bralevo.unified.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.bralevo.middle.model.config.lobby.LobbyCommonStyles
import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.unified.R
import com.bralevo.unified.commons.model.RegulationType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The lobby's own status bar: the clock, in the regulation's date-time format and shifted by the
 * server-time offset, and the time since the session started while the user is logged in. Both
 * tick once a second while the bar is attached.
 */
class TimeStatusBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        LinearLayout(context, attrs) {

    private val clock = TextView(context).apply { id = R.id.time_status_clock }
    private val sessionTimer = TextView(context).apply { id = R.id.time_status_session_timer }
    private val ticker = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            update()
            // The tick reposts without a condition; only onDetachedFromWindow ends the loop.
            ticker.postDelayed(this, 1000)
        }
    }

    private var timeOffset = 0L
    private var sessionStartTime = 0L
    /**
     * The default regulation's format applies until setVisibility gives another.
     */
    private var dateFormat = SimpleDateFormat(RegulationType.DEFAULT.dateTimeFormat, Locale.getDefault())

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(clock, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(sessionTimer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        sessionTimer.visibility = GONE
    }

    /**
     * The bar takes the header's style; the header style holds no attributes for it so far.
     */
    fun applyLobbyConfig(commonStyles: LobbyCommonStyles, headerStyle: Style) {
    }

    fun setVisibility(regulationType: RegulationType, isLoggedIn: Boolean) {
        // Locale.getDefault makes month and day names follow the device language.
        dateFormat = SimpleDateFormat(regulationType.dateTimeFormat, Locale.getDefault())
        sessionTimer.visibility = if (isLoggedIn) VISIBLE else GONE
        // Any call to this method shows the bar itself.
        visibility = VISIBLE
        update()
    }

    /**
     * The session timer counts from sessionStartTime (epoch milliseconds) while logged in.
     */
    fun setSessionTimerState(isLoggedIn: Boolean, sessionStartTime: Long) {
        this.sessionStartTime = sessionStartTime
        sessionTimer.visibility = if (isLoggedIn) VISIBLE else GONE
        update()
    }

    /**
     * offset is the device time less the server time, in milliseconds.
     */
    fun setTimeOffset(offset: Long) {
        timeOffset = offset
        update()
    }

    private fun update() {
        val now = System.currentTimeMillis()
        // The offset is subtracted, so with the device at 12:00:05 and an offset of 5000 the clock
        // shows 12:00:00.
        clock.text = dateFormat.format(Date(now - timeOffset))
        // A start time in the future shows zero.
        val seconds = maxOf(0L, (now - sessionStartTime) / 1000)
        // 3725 seconds gives "01:02:05". Hours don't wrap, so 90000 seconds gives "25:00:00". The
        // text also updates while the timer is hidden, so it is current once shown.
        sessionTimer.text = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each attach posts one loop, which the matching detach removes.
        ticker.post(tick)
    }

    override fun onDetachedFromWindow() {
        ticker.removeCallbacks(tick)
        super.onDetachedFromWindow()
    }
}

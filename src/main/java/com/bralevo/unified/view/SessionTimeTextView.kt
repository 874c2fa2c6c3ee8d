package com.bralevo.unified.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Shows how long a session has run, in its format (e.g. "HH:mm:ss"), ticking each second while
 * updating; without a session it shows nothing.
 */
class SessionTimeTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : AppCompatTextView(context, attrs, defStyle) {

    private var isLoggedIn = false
    private var sessionStartTime = 0L
    private var format = newFormat(DEFAULT_FORMAT)
    private var updating = false
    private val tick = object : Runnable {
        override fun run() {
            updateText()
            // The tick reposts itself only while updating; stopUpdate also removes a pending tick.
            if (updating) postDelayed(this, 1000)
        }
    }

    fun setSessionTimerState(isLoggedIn: Boolean, sessionStartTime: Long) {
        this.isLoggedIn = isLoggedIn
        this.sessionStartTime = sessionStartTime
        updateText()
    }

    fun setFormat(format: String) {
        this.format = newFormat(format)
        updateText()
    }

    fun startUpdate() {
        // Without this guard, a second call would post another loop and the text would update
        // twice a second.
        if (!updating) {
            updating = true
            post(tick)
        }
    }

    fun stopUpdate() {
        updating = false
        removeCallbacks(tick)
    }

    override fun onDetachedFromWindow() {
        // The loop stops before detaching, so no tick runs on a detached view.
        stopUpdate()
        super.onDetachedFromWindow()
    }

    private fun updateText() {
        // The elapsed time is formatted as a UTC date, so 3,725,000 ms shows as "01:01:05". HH
        // wraps after 24 hours, and a start time in the future shows zero.
        text = if (isLoggedIn) format.format(Date(maxOf(0L, System.currentTimeMillis() - sessionStartTime))) else ""
    }

    /**
     * A fixed locale and UTC keep the output from changing with the device's language or time
     * zone.
     */
    private fun newFormat(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    companion object {
        const val DEFAULT_FORMAT = "HH:mm:ss"
    }
}

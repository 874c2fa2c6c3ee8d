package com.bralevo.nativeclient

import android.app.Activity
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.bralevo.middle.model.config.Configs
import com.bralevo.nativeclient.view.ClockWidget
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.R
import com.bralevo.unified.commons.model.LicenseeSettings
import com.bralevo.unified.commons.model.RegulationConfig
import com.bralevo.unified.commons.model.RegulationType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ClockWidgetTest {

    @Test
    fun theClockTicksInTheLicenseeFormatLessTheServerOffset() {
        (RuntimeEnvironment.getApplication() as LobbyApplication).middleLayer.repository.configs = Configs().apply {
            // The format starts with "dd HH", so its first 5 characters can be compared with
            // SimpleDateFormat("dd HH") below.
            licenseeSettings = LicenseeSettings(dateFormat = "dd HH:mm:ss")
            regulations = mapOf(RegulationType.DEFAULT to RegulationConfig())
        }
        val activity = Robolectric.setupActivity(Activity::class.java)
        val widget = ClockWidget(activity).apply { isClockWidgetEnable = true }
        activity.setContentView(widget)
        val clock = widget.findViewById<TextView>(R.id.text_clock)

        // The 3,600,000 ms offset is one hour taken off the device time. For example, a device
        // time of 10:15 shows as 09:15.
        widget.setTimeOffset(3600000)
        assertEquals(SimpleDateFormat("dd HH").format(Date(System.currentTimeMillis() - 3600000)), clock.text.substring(0, 5))

        val threads = HashSet<Thread>()
        // Records the thread of every text change. All ticks must land on the main thread.
        clock.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                threads += Thread.currentThread()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        widget.show()
        val shown = HashSet<String>()
        val end = System.currentTimeMillis() + 10000
        // Gives up after 10 s. Two different texts mean the clock ticked at least once, and idling
        // runs the updates posted to the main looper.
        while (shown.size < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            shown += clock.text.toString()
        }
        widget.hide()
        assertTrue(shown.toString(), shown.size >= 2)
        // Ticks may be timed from another thread, but the text is only ever changed on the main
        // thread.
        assertEquals(setOf(Looper.getMainLooper().thread), threads)

        val gameSession = widget.findViewById<View>(R.id.game_session_textview)
        widget.updateGameSessionTimer(true, true)
        widget.updateGameSessionTimer(false, false)
        // The second call hides the session text.
        assertEquals(View.GONE, gameSession.visibility)
        widget.updateGameSessionTimer(true, false)
        // The text shows again whenever the first argument is true, even though the second is
        // false here.
        assertEquals(View.VISIBLE, gameSession.visibility)
    }
}

package com.bralevo.unified.view

import android.view.View
import android.widget.TextView
import com.bralevo.unified.R
import com.bralevo.unified.commons.model.RegulationType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TimeStatusBarViewTest {

    @Test
    fun theClockShowsServerTimeAndTheTimerCountsTheSession() {
        val bar = TimeStatusBarView(RuntimeEnvironment.getApplication())
        val clock = bar.findViewById<TextView>(R.id.time_status_clock)
        val timer = bar.findViewById<TextView>(R.id.time_status_session_timer)

        // With false the session timer stays hidden until setSessionTimerState turns it on.
        bar.setVisibility(RegulationType.DK, false)
        assertEquals(View.GONE, timer.visibility)
        val twoHours = 2 * 3600_000L
        // The clock shows the current time minus the offset. The minute can roll over between
        // formatting and rendering, so the text from either side of setTimeOffset is accepted.
        val format = SimpleDateFormat(RegulationType.DK.dateTimeFormat, Locale.getDefault())
        val before = format.format(Date(System.currentTimeMillis() - twoHours))
        bar.setTimeOffset(twoHours)
        val after = format.format(Date(System.currentTimeMillis() - twoHours))
        assertTrue(clock.text.toString() in listOf(before, after))

        // The session started 61.5 s ago and the timer drops the half second: 61 s is 00:01:01.
        bar.setSessionTimerState(true, System.currentTimeMillis() - 61_500)
        assertEquals(View.VISIBLE, timer.visibility)
        assertEquals("00:01:01", timer.text.toString())
    }
}

package com.bralevo.middle.analytics.statistics

import com.bralevo.middle.analytics.Analytics
import com.bralevo.unified.commons.analytics.Events

/**
 * The player's sessions: each sign-in starts one, each logout ends it and reports its length.
 */
class Statistics(private val analytics: Analytics) {
    @Volatile private var sessionStart = 0L
    @Volatile var sessionUser: String? = null
        private set

    fun onSessionStart(userName: String?) {
        sessionUser = userName
        sessionStart = System.currentTimeMillis()
    }

    fun onSessionEnd() {
        // With no session started (sessionStart 0), nothing is sent, so a second end reports
        // nothing.
        if (sessionStart != 0L) {
            analytics.sendEvent(Events.multiStepEvent("session_end", sessionStart).withPlaceholder("{username}", sessionUser))
        }
        sessionStart = 0L
        sessionUser = null
    }
}

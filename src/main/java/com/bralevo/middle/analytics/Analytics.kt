package com.bralevo.middle.analytics

import com.bralevo.unified.commons.analytics.AnalyticsEvent
import com.bralevo.unified.commons.analytics.SimpleTracker
import com.bralevo.unified.utils.Logger

/**
 * The app's analytics: each event goes to the log.
 */
class Analytics : SimpleTracker {
    override fun sendEvent(event: AnalyticsEvent) {
        Logger.d(TAG, event.toString())
    }

    private companion object {
        const val TAG = "Analytics"
    }
}

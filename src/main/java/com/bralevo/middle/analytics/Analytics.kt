package com.bralevo.middle.analytics

import com.bralevo.unified.commons.analytics.AnalyticsEvent
import com.bralevo.unified.commons.analytics.SimpleTracker
import com.bralevo.unified.utils.Logger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's analytics: each event goes to the log.
 */
class Analytics : SimpleTracker {
    private val tracker = Tracker()

    /** The analytics SDKs, as one. */
    fun getTracker(): Tracker = tracker

    override fun sendEvent(event: AnalyticsEvent) {
        // Events are only logged here; they don't reach the trackers.
        Logger.d(TAG, event.toString())
    }

    /** The trackers' script for the page of this URL id, empty when none has one. */
    fun getSpecificDataToInjectToWebView(urlId: String): String =
        tracker.trackers.joinToString("") { it.getSpecificDataToInjectToWebView(urlId) }

    private companion object {
        const val TAG = "Analytics"
    }

    /** Hands the signed-in user's data to each analytics SDK. */
    class Tracker {
        /**
         * Copy-on-write lets one thread iterate while another adds a tracker; the loop sees a
         * snapshot and throws no ConcurrentModificationException.
         */
        val trackers: MutableList<BaseTracker> = CopyOnWriteArrayList()

        fun updateWithTrackerData(userData: ITrackerData) = trackers.forEach { it.updateWithTrackerData(userData) }

        /** The SDKs forget the user. */
        fun onLogout() = updateWithTrackerData(TrackerData.Builder().build())
    }
}

package com.bralevo.unified.commons.analytics

/**
 * Takes analytics events.
 */
interface SimpleTracker {
    /**
     * Placeholders in the event get their values when it is sent.
     */
    fun sendEvent(event: AnalyticsEvent)
}

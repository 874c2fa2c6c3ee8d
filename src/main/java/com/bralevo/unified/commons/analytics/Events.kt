package com.bralevo.unified.commons.analytics

object Events {
    @JvmStatic
    fun just(name: String): AnalyticsEvent = AnalyticsEvent(name)
}

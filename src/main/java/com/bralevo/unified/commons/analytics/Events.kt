package com.bralevo.unified.commons.analytics

object Events {
    @JvmStatic
    fun just(name: String): AnalyticsEvent = AnalyticsEvent(name)

    @JvmStatic
    fun gameEvent(name: String, gameName: String?, gameId: String?): AnalyticsEvent =
        AnalyticsEvent(name).withPlaceholder("{gameName}", gameName).withPlaceholder("{gameId}", gameId)

    /**
     * {time} is the number of ms since startTime, taken when the event is built rather than when
     * it is sent. For example, start 1000 and now 4500 give "3500".
     */
    @JvmStatic
    fun multiStepEvent(name: String, startTime: Long): AnalyticsEvent =
        AnalyticsEvent(name).withPlaceholder("{time}", (System.currentTimeMillis() - startTime).toString())
}

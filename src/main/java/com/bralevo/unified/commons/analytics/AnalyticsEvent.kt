package com.bralevo.unified.commons.analytics

/**
 * A named analytics event; placeholders like "{username}" get their values when it is sent.
 */
class AnalyticsEvent(val name: String) {
    val placeholders: MutableMap<String, String> = LinkedHashMap()

    fun withPlaceholder(placeholder: String, value: String?): AnalyticsEvent {
        placeholders[placeholder] = value ?: ""
        return this
    }

    override fun toString(): String = "$name$placeholders"
}

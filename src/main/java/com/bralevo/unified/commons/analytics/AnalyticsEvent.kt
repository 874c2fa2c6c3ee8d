package com.bralevo.unified.commons.analytics

/**
 * A named analytics event; placeholders like "{username}" get their values when it is sent.
 */
class AnalyticsEvent(val name: String) {
    /**
     * Both maps keep insertion order, so toString lists entries in the order they were added.
     */
    val placeholders: MutableMap<String, String> = LinkedHashMap()
    val fields: MutableMap<String, String> = LinkedHashMap()

    fun withPlaceholder(placeholder: String, value: String?): AnalyticsEvent {
        // A null value is stored as an empty string.
        placeholders[placeholder] = value ?: ""
        return this
    }

    fun withFields(fields: Map<String, String>): AnalyticsEvent {
        this.fields.putAll(fields)
        return this
    }

    override fun toString(): String = "$name$placeholders$fields"
}

package com.bralevo.middle.model.sdk

/**
 * An analytics tag: what it is sent as and its parameters.
 */
class TagInfo(
    val type: Type? = null,
    val params: Map<String, EventParam>? = null
) {
    /**
     * Gson leaves this null when the config names a type that isn't listed here.
     */
    enum class Type {
        EVENT,
        TAG
    }
}

package com.bralevo.unified.commons.model.message

/**
 * The kinds of waiting message; wireName is the kind's name on the wire.
 */
enum class WaitingMessageType(val wireName: String) {
    LOGIN("login"),
    BONUS("bonus"),
    ALERT("alert"),
    LOGOUT("logout"),
    /**
     * The wire name is camel case; match on wireName, not on name().
     */
    BEFORE_LOGOUT("beforeLogout")
}

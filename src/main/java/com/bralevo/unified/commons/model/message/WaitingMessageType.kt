package com.bralevo.unified.commons.model.message

/**
 * The kinds of waiting message; name1 is the kind's name on the wire.
 */
enum class WaitingMessageType(val name1: String) {
    LOGIN("login"),
    BONUS("bonus"),
    ALERT("alert"),
    LOGOUT("logout"),
    BEFORE_LOGOUT("beforeLogout")
}

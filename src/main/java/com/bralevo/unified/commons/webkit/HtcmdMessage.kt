package com.bralevo.unified.commons.webkit

import com.google.gson.annotations.SerializedName

/**
 * The JSON `message` of the htcmd "command" action; class id 6 asks the app to log in.
 */
class HtcmdMessage(
    val classId: Int = 0,
    val customerID: String? = null,
    @SerializedName("stayOnPage") val isStayOnPage: Boolean = false,
    val username: String = "",
    val password: String = ""
)

/*
 * Receives the response with message ID 23513, which carries the server time info and the echoed
 * window ID. Gson fills both fields from the JSON keys named in their annotations.
 */
package com.bralevo.middle.ums.message

import com.google.gson.annotations.SerializedName
import com.bralevo.core.messages.api.ResponseMessage
import com.bralevo.middle.model.ServerTimeInfo

class LiveServerTimeResponseMessage : ResponseMessage(23513) {

    /**
     * The setter is private, so the value is only written during deserialization and stays null if
     * the key is absent.
     */
    @SerializedName("serverTimeInfo")
    var serverTimeInfo: ServerTimeInfo? = null
        private set

    @SerializedName("windowId")
    var windowId : String? = null
        private set

    override fun toString(): String {
        return "LiveServerTimeResponseMessage [" +
                "ID=$ID" +
                ", serverTimeInfo=$serverTimeInfo" +
                ", windowId='$windowId'" +
                "]"
    }
}

/*
 * Defines the request sent with message ID 23512 to ask for the live server time, optionally
 * tagged with a window ID.
 */
package com.bralevo.middle.ums.message

import com.bralevo.core.messages.api.RequestMessage

class LiveServerTimeRequestMessage(val windowId: String? = null) : RequestMessage(23512) {
    override fun toString(): String {
        return "LiveServerTimeRequestMessage [" +
                "ID=$ID" +
                ", windowId='$windowId']"
    }
}

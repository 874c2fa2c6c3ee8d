/*
 * Base for parsed platform messages: each subclass acts on a ClientPlatform in execute, and
 * toString shows only the numeric id.
 */
package com.bralevo.unified.html.platform.model

import com.bralevo.unified.html.platform.ClientPlatform

abstract class Message(val iD: Long) {
    private var messageType: String? = null
    abstract fun execute(platform: ClientPlatform)
    override fun toString(): String {
        return "Message[\"id\":$iD]"
    }

}

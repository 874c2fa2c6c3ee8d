package com.bralevo.unified.html.platform.model

import com.bralevo.unified.html.platform.ClientPlatform

class WindowIdMessage(id: Long) : Message(id) {
    private var windowId: String? = null
    override fun execute(platform: ClientPlatform) {
        // A null window id is passed on as an empty string, never skipped.
        platform.saveWindowId(windowId.orEmpty())
    }
}

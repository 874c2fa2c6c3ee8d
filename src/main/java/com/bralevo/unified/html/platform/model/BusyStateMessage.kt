package com.bralevo.unified.html.platform.model

import com.bralevo.unified.html.platform.ClientPlatform

class BusyStateMessage(id: Long) : Message(id) {
    private var busy = false
    /**
     * Passes the busy flag as held; false unless set otherwise.
     */
    override fun execute(platform: ClientPlatform) {
        platform.onGameBusy(busy)
    }
}

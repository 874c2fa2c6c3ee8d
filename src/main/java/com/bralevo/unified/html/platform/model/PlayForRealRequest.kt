package com.bralevo.unified.html.platform.model

import com.bralevo.unified.html.platform.ClientPlatform

class PlayForRealRequest(id: Long) : Message(id) {
    /**
     * Carries no data; executing only calls the platform's onPlayForReal.
     */
    override fun execute(platform: ClientPlatform) {
        platform.onPlayForReal()
    }
}

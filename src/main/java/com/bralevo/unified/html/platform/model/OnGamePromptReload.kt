package com.bralevo.unified.html.platform.model

import com.bralevo.unified.html.platform.ClientPlatform

class OnGamePromptReload(id: Long) : Message(id) {
    /**
     * Carries no data; executing only forwards the reload prompt.
     */
    override fun execute(platform: ClientPlatform) {
        platform.onGamePromptReload()
    }
}

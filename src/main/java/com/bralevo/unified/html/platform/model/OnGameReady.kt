/*
 * Game-ready message (ID 0060) with no fields; execute just calls onGameReady.
 */
package com.bralevo.unified.html.platform.model

import com.bralevo.unified.html.platform.ClientPlatform

class OnGameReady(id: Long) : Message(id) {
    override fun execute(platform: ClientPlatform) {
        platform.onGameReady()
    }
}

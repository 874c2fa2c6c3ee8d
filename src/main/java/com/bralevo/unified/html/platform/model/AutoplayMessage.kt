/*
 * Autoplay message (ID 0302): passes its started flag, false unless JSON sets it, to
 * showMultipleGamesWheel.
 */
package com.bralevo.unified.html.platform.model

import com.bralevo.unified.html.platform.ClientPlatform

class AutoplayMessage(id: Long) : Message(id) {
    private var started = false
    override fun execute(platform: ClientPlatform) {
        platform.showMultipleGamesWheel(started)
    }
}

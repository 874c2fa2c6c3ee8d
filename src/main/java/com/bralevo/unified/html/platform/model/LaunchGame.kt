/*
 * Launch-game message (ID 0037): passes its game field, filled from JSON or null, to onLaunchGame.
 */
package com.bralevo.unified.html.platform.model

import com.bralevo.unified.html.platform.ClientPlatform

class LaunchGame(id: Long) : Message(id) {
    private var game: String? = null
    override fun execute(platform: ClientPlatform) {
        platform.onLaunchGame(game)
    }
}

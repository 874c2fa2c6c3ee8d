package com.bralevo.middle.model.config.lobby

import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.unified.commons.model.OrderedJSONObject

/**
 * The styles shared by all screens, by name.
 */
class LobbyCommonStyles : OrderedJSONObject<Style>() {
    /**
     * Null when no style has that name. requireConfigStyle throws IllegalStateException instead.
     */
    fun getConfigStyle(name: String): Style? = get(name)

    /**
     * Fails loudly when the brand config has no style of that name.
     */
    fun requireConfigStyle(name: String): Style = getConfigStyle(name) ?: error("Style $name is missed")
}

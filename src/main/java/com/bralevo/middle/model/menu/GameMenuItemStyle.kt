package com.bralevo.middle.model.menu

import com.bralevo.middle.model.config.lobby.style.Style

/**
 * The style of one item of the in-game menu.
 */
class GameMenuItemStyle : Style() {
    /**
     * Null when the config names no system for the item.
     */
    var os: MenuItemOs? = null
}

package com.bralevo.middle.model.menu

/**
 * The system a menu item is offered on.
 */
enum class MenuItemOs {
    /**
     * The config must spell these names exactly.
     */
    ANDROID,
    IOS
}

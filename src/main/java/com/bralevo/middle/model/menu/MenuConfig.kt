package com.bralevo.middle.model.menu

/**
 * The lobby menu and the cashier submenu.
 */
class MenuConfig {
    var menuStyle: MenuStyle? = null
    /**
     * Null when the brand config has no cashier submenu.
     */
    var cashierSubmenuStyle: MenuStyle? = null
}

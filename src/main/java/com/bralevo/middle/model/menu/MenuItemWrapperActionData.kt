package com.bralevo.middle.model.menu

import com.bralevo.unified.commons.menu.ActionData

/**
 * A menu item's action data; an item that opens a submenu carries the submenu's style.
 */
class MenuItemWrapperActionData : ActionData() {
    /**
     * Null for items that open no submenu.
     */
    var submenuStyle: MenuStyle? = null
}

package com.bralevo.unified.submenu

import com.bralevo.middle.model.menu.MenuItemWrapperStyle

/**
 * A submenu row: the item's style, and for a toggle whether it is on.
 */
class SubmenuItem(val style: MenuItemWrapperStyle, val isToggle: Boolean = false, var isChecked: Boolean = false) {
    /**
     * Null until the presenter sets the style's id from its menu key.
     */
    val id: String?
        get() = style.id
}

package com.bralevo.unified.submenu

import com.bralevo.middle.model.menu.MenuItemWrapperStyle

/**
 * A submenu of the lobby menu, or the cashier's: its items, which run their menu action, and its
 * toggles (fingerprint login).
 */
interface SubmenuContract {
    interface View {
        fun showTitle(title: String?)
        fun showItems(itemList: List<SubmenuItem>)
        /**
         * Called after a toggle's isChecked was set again from the stored setting.
         */
        fun updateItems()
        fun showFingerprintEnabledDialog()
    }

    interface Presenter {
        fun onItemClick(item: SubmenuItem)
        fun onItemChanged(item: SubmenuItem, isChecked: Boolean)
    }

    interface Navigator {
        /**
         * Runs the menu action of a non-toggle item that the user clicked.
         */
        fun fireMenuAction(menuItemStyle: MenuItemWrapperStyle)
    }
}

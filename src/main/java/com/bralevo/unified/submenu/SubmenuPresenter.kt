package com.bralevo.unified.submenu

import com.bralevo.middle.MiddleLayer
import com.bralevo.middle.model.menu.MenuStyle
import com.bralevo.unified.header.HeaderPresenter

/**
 * Lists the submenu's items in their config order; the fingerprint-login item is a toggle, shown
 * only where the device and the brand allow it. A click runs the item's menu action.
 */
class SubmenuPresenter(
    view: SubmenuContract.View,
    navigator: SubmenuContract.Navigator,
    private val middleLayer: MiddleLayer,
    private val menuStyle: MenuStyle
) : HeaderPresenter<SubmenuContract.View, SubmenuContract.Navigator>(view, navigator), SubmenuContract.Presenter {

    /**
     * The list is built once, so every start shows the same item objects with their toggle state.
     */
    private val items: List<SubmenuItem> by lazy { createItems() }

    override fun onStart() {
        view.showItems(items)
    }

    private fun createItems(): List<SubmenuItem> {
        val fingerprint = middleLayer.fingerprintLogin
        return menuStyle.menuContent.orEmpty().mapNotNull { (id, style) ->
            style.id = id
            if (id == FINGERPRINT_ITEM_ID) {
                // Without device support or brand permission, the item is left out rather than
                // shown off.
                if (fingerprint.isFingerprintSupported() && fingerprint.isFingerprintToggleSettingAllowed()) {
                    SubmenuItem(style, true, fingerprint.isFingerprintEnable())
                } else null
            } else SubmenuItem(style)
        }
    }

    override fun onItemClick(item: SubmenuItem) {
        // Toggles act only through onItemChanged, so a click on their row does nothing.
        if (!item.isToggle) navigator?.fireMenuAction(item.style)
    }

    override fun onItemChanged(item: SubmenuItem, isChecked: Boolean) {
        if (item.id == FINGERPRINT_ITEM_ID) {
            middleLayer.fingerprintLogin.setFingerprintEnabled(isChecked)
            // This reads back the stored state rather than taking isChecked, so an enable that
            // didn't take shows the switch off again.
            item.isChecked = middleLayer.fingerprintLogin.isFingerprintEnable()
            view.updateItems()
            if (item.isChecked) view.showFingerprintEnabledDialog()
        }
    }

    companion object {
        const val FINGERPRINT_ITEM_ID = "fingerprint_login"
    }
}

package com.bralevo.middle.model.menu

import com.google.gson.annotations.SerializedName
import com.bralevo.middle.model.config.lobby.style.Style

/**
 * A menu's style and its items by id; each item's id is its key here.
 */
open class MenuStyle : Style() {
    /**
     * Null when the style's JSON has no "menu:content" key, so callers must check for it.
     */
    @SerializedName("menu:content")
    val menuContent: Map<String, MenuItemWrapperStyle>? = null
}

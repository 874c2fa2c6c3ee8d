package com.bralevo.middle.model.config.lobby.style

import com.google.gson.annotations.SerializedName
import com.bralevo.unified.commons.menu.Action
import com.bralevo.unified.commons.model.OrderedJSONObject

/**
 * A style of the brand config; nested styles sit under "style:content".
 */
open class Style {
    /**
     * Null when the style has no nested styles. getContentStyle then returns null for any id.
     */
    @SerializedName("style:content")
    var content: OrderedJSONObject<Style>? = null

    /** A background colour, "#AARRGGBB" or "#RRGGBB". */
    var backgroundColor: String? = null
    /** A text colour, as backgroundColor. */
    var textColor: String? = null
    var textSize: Float? = null
    /** An image's URL, or an item's target. */
    var url: String? = null
    var action: Action? = null
    /**
     * True when the key is missing, so styles are visible by default.
     */
    var isVisible: Boolean = true

    @SerializedName("cornerRadius")
    private var radius: Int? = null
    @SerializedName("imageBorders")
    private var imageBorders: Boolean = false
    @SerializedName("searchScreenType")
    private var screenType: String? = null
    @SerializedName("gameTileStyle")
    private var tileStyle: String? = null

    fun getContentStyle(id: String): Style? = content?.get(id)

    fun getCornerRadius(): Int? = radius

    fun setCornerRadius(radius: Int) {
        this.radius = radius
    }

    fun hasImageBorders(): Boolean = imageBorders

    /** The layout of the search screen, a SearchScreenType. */
    fun getSearchScreenType(): String? = screenType

    /** The name of the lobby style that game tiles on this screen take. */
    fun getGameTileStyle(): String? = tileStyle
}

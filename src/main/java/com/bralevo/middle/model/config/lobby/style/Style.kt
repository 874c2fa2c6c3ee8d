package com.bralevo.middle.model.config.lobby.style

import com.google.gson.annotations.SerializedName
import com.bralevo.unified.commons.model.OrderedJSONObject

/**
 * A style of the brand config; nested styles sit under "style:content".
 */
open class Style {
    @SerializedName("style:content")
    var content: OrderedJSONObject<Style>? = null

    fun getContentStyle(id: String): Style? = content?.get(id)
}

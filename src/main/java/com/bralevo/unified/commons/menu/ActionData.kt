package com.bralevo.unified.commons.menu

import com.google.gson.annotations.SerializedName

/**
 * The target of an Action.
 */
open class ActionData(
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("game_id") val gameId: String? = null,
    val url: String? = null,
    @SerializedName("app_package_name") val appPackageName: String? = null
)

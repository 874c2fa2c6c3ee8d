/*
 * Holds one promotion that Gson fills from JSON, with each constructor property bound to the key
 * in its SerializedName annotation. Most fields are fixed once parsed, and the filter can be
 * swapped later through the FilteredItem overrides.
 */
package com.bralevo.middle.model.promotions

import com.google.gson.annotations.SerializedName
import com.bralevo.middle.model.LobbyActionData
import com.bralevo.unified.commons.menu.Action
import com.bralevo.unified.commons.model.filter.Filter
import com.bralevo.unified.commons.model.filter.FilteredItem

class PromotionInfo(
    @SerializedName("id") private val id: String,
    @SerializedName("name") private val name: String? = null,
    @SerializedName("description") private val description: String? = null,
    @SerializedName("image") val image: String,
    @SerializedName("image_landscape") val imageLandscape: String? = null,
    @SerializedName("action") private val action: Action? = null,
    @SerializedName("action_data") val actionData: LobbyActionData? = null,
    @SerializedName("filter:filter_") private var filter: Filter? = null,
    @SerializedName("action_button_text") val actionButtonText: String? = null,
    @SerializedName("more_info_text") val moreInfoText: String? = null
): FilteredItem {


    /**
     * These explicit getters expose private fields; public properties would generate JVM getters
     * with the same signatures and clash with them.
     */
    fun getId(): String = id
    fun getAction(): Action? = action
    fun getName(): String? = name
    fun getDescription(): String? = description
    override fun getFilter(): Filter? = filter
    /**
     * Replaces the parsed filter in place, and null clears it.
     */
    override fun setFilter(filter: Filter?) {
        this.filter = filter
    }
}

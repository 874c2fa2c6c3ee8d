package com.bralevo.middle.lobby.model.promotions

import com.bralevo.unified.commons.menu.Action
import com.bralevo.unified.commons.menu.ActionData

/**
 * A promotion ready to show: its texts, its resolved image URL and what tapping it does.
 */
class PromotionItem(
    val id: String,
    val name: String?,
    val description: String?,
    val image: String?,
    val action: Action?,
    val actionData: ActionData?,
    val actionButtonText: String?,
    val moreInfoText: String?
)

package com.bralevo.middle.model.config.promotions

import com.bralevo.middle.model.promotions.PromotionInfo

/**
 * The promotions page: its promotions and how they are shown.
 */
class PromotionsPageContentConfig(
    val promotions: List<PromotionInfo>? = null,
    val viewType: PromotionViewType? = null
)

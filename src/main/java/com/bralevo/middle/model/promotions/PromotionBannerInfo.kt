package com.bralevo.middle.model.promotions

/**
 * One promotion banner and the promotions it rotates through.
 */
class PromotionBannerInfo(
    val id: String? = null,
    val promotions: List<PromotionInfo>? = null
)

package com.bralevo.middle.model.config.promotions

import com.bralevo.middle.model.promotions.PromotionBannerInfo

/**
 * The promotion banners the lobby shows.
 */
class PromotionsBannerConfig {
    var banners: MutableList<PromotionBannerInfo>? = null
}

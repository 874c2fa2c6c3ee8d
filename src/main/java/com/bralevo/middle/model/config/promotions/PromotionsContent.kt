package com.bralevo.middle.model.config.promotions

import com.bralevo.middle.model.promotions.PromotionBannerInfo

/**
 * The "promotionsContent" block of the brand config: the banner and the promotions page.
 */
class PromotionsContent {
    /**
     * Null when the block has no banner. page defaults to an empty config.
     */
    var banner: PromotionBannerInfo? = null
    var page: PromotionsPageContentConfig = PromotionsPageContentConfig()
}

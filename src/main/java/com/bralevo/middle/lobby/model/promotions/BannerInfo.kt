package com.bralevo.middle.lobby.model.promotions

import com.bralevo.middle.model.config.lobby.style.Style

/**
 * A promotion of a banner with the banner's style.
 */
class BannerInfo(val promotionItem: PromotionItem, val style: Style)

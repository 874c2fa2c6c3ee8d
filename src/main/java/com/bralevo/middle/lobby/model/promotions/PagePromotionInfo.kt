package com.bralevo.middle.lobby.model.promotions

import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.middle.model.config.promotions.PromotionViewType

/**
 * A promotion of the promotions page with its cell style and the page's view type.
 */
class PagePromotionInfo(val promotionItem: PromotionItem, val style: Style, val viewType: PromotionViewType?)

package com.bralevo.middle.configmanager

import com.bralevo.middle.model.config.promotions.PromotionViewType

/**
 * An unknown view type is read as GeneralType.
 */
class PromotionViewTypeAdapter : EnumTypeAdapter<PromotionViewType>(PromotionViewType.values(), PromotionViewType.GeneralType)

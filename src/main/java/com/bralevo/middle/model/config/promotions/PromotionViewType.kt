package com.bralevo.middle.model.config.promotions

/**
 * How a promotion is shown on the promotions page.
 */
enum class PromotionViewType {
    /**
     * Gson reads these constants by name, so the config must use the exact spelling.
     */
    GeneralType,
    MoreInfoType
}

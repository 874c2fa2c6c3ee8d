package com.bralevo.middle.model.config.promotions

import com.bralevo.middle.model.promotions.PromotionBannerInfo

/**
 * The promotion banners the lobby shows.
 */
class PromotionsBannerConfig {
    var banners: MutableList<PromotionBannerInfo>? = null

    /** The banner with the given id. */
    fun get(id: String): PromotionBannerInfo? = banners?.firstOrNull { it.id == id }

    /** Puts the banner in place of the one with its id, or adds it. */
    fun set(banner: PromotionBannerInfo) {
        // The list is created on the first set, so banners is never null afterwards.
        val list = banners ?: mutableListOf<PromotionBannerInfo>().also { banners = it }
        // Only the first banner with this id is replaced. Later duplicates stay.
        val index = list.indexOfFirst { it.id == banner.id }
        if (index >= 0) list[index] = banner else list.add(banner)
    }
}

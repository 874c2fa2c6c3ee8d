package com.bralevo.middle.promotions

import com.bralevo.middle.lobby.model.promotions.BannerInfo
import com.bralevo.middle.lobby.model.promotions.PagePromotionInfo
import com.bralevo.middle.model.config.promotions.PromotionsPageContentConfig
import com.bralevo.middle.model.promotions.PromotionBannerInfo
import io.reactivex.Observable

/**
 * The promotions the lobby shows: the promotions page and the banners, re-emitted whenever their
 * configs are replaced.
 */
interface Promotions {
    /**
     * These are streams, so a subscriber gets a new list after each replacement.
     */
    fun getPagePromotions(): Observable<List<PagePromotionInfo>>
    fun getPagePromotion(id: String): Observable<PagePromotionInfo>
    fun getBannerPromotions(styleId: String, promotionId: String): Observable<List<BannerInfo>>
    /**
     * Replaces the stored info of this one banner, found by its id.
     */
    fun updateBannerInfo(promotionBannerInfo: PromotionBannerInfo)
    fun updateBannerInfos(promotionBannerInfos: List<PromotionBannerInfo>)
    fun updatePagePromotions(pagePromotions: PromotionsPageContentConfig)
}

package com.bralevo.unified.promotions

import android.view.View
import com.bralevo.middle.lobby.model.promotions.PagePromotionInfo

/**
 * What a promotion row reports: a click on its banner (or its app's download finishing) and a
 * click on its more-info button, with the view the details open from.
 */
interface PromotionsCallback {
    /**
     * PromotionsFragment opens, installs or downloads the app for OpenApp promotions and hands
     * every other action to its activity.
     */
    fun onBannerClicked(pagePromotionInfo: PagePromotionInfo)
    fun onMoreInfoClicked(view: View, pagePromotionInfo: PagePromotionInfo)
}

package com.bralevo.middle.promotions

import com.bralevo.middle.configmanager.ConfigJsonParser
import com.bralevo.middle.model.config.promotions.PromotionViewType
import com.bralevo.middle.model.config.promotions.PromotionsPageContentConfig
import com.bralevo.middle.model.promotions.PromotionBannerInfo
import com.bralevo.middle.waitingmessages.StandInServices
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PromotionsImplTest {
    /**
     * Only p1 and p5 should show. chat drops out as unsupported and vip as not visible, since it
     * needs a login. p1's relative image is resolved, while p5's absolute URL stays as given.
     */
    private val page = """{"viewType": "GeneralType", "promotions": [
        {"id": "p1", "name": "Welcome", "image": "p1.png", "action": "OpenUrl", "action_data": {"url": "https://127.0.0.1/p1"}},
        {"id": "chat", "image": "chat.png", "action": "OpenChat"},
        {"id": "vip", "image": "vip.png", "filter:filter_": {"visibility": "LOGGED_IN"}},
        {"id": "p5", "image": "http://127.0.0.1/p5.png", "action": "None"}]}"""
    private val services = StandInServices {
        getAsJsonObject("promotionsContent").add("page", JsonParser.parseString(page))
        // Cell styles are keyed by promotion id. Both the prefixed "cell:p1" and the bare "p5"
        // forms must match.
        add("lobbyCommon", JsonParser.parseString("""{"screen_promotions:promotions": {"style:content":
            {"promotion_cell_styles:styles": {"style:content": {"cell:p1": {}, "p5": {}}}}}}"""))
        add("lobbyLayout", JsonParser.parseString("""{"banner_style": {}}"""))
    }
    private val middle get() = services.middle

    @After
    fun tearDown() = services.close()

    @Test
    fun pagePromotionsAndBannersKeepSupportedVisibleItemsWithResolvedImagesAndStylesAndFollowNewConfigs() {
        services.pas.urls["promotions_images"] = services.pas.baseUrl + "/images"
        // The promotions_images URL has to be loaded before promotions are read, or relative
        // images have no base.
        middle.getUrls.loadPredefinedUrls().blockingAwait()
        val cells = middle.repository.commonStyles.getConfigStyle("screen_promotions:promotions")!!
                .getContentStyle("promotion_cell_styles:styles")!!
        val promotions = middle.promotions

        val pageObserver = promotions.getPagePromotions().test()
        val shown = pageObserver.values().single()
        assertEquals(listOf("p1", "p5"), shown.map { it.promotionItem.id })
        assertEquals(listOf(services.pas.baseUrl + "/images/p1.png", "http://127.0.0.1/p5.png"), shown.map { it.promotionItem.image })
        assertEquals(listOf(cells.getContentStyle("cell:p1"), cells.getContentStyle("p5")), shown.map { it.style })
        assertEquals(PromotionViewType.GeneralType, shown[0].viewType)
        assertEquals("p5", promotions.getPagePromotion("p5").test().values().single().promotionItem.id)

        val config = ConfigJsonParser().fromJson(page, PromotionsPageContentConfig::class.java)
        // Of the first two entries only p1 survives, because chat is still dropped. The observer
        // re-emits with the new config.
        promotions.updatePagePromotions(PromotionsPageContentConfig(config.promotions!!.take(2), PromotionViewType.MoreInfoType))
        assertEquals(listOf("p1"), pageObserver.values().last().map { it.promotionItem.id })

        val bannerObserver = promotions.getBannerPromotions("banner_style", "b1").test()
        promotions.updateBannerInfo(PromotionBannerInfo("b1", config.promotions))
        // A banner observer emits an empty list until info for its id arrives.
        assertEquals(listOf(emptyList(), listOf("p1", "p5")), bannerObserver.values().map { list -> list.map { it.promotionItem.id } })
        // The banner style comes from repository.styles under the name passed in, and is the same
        // instance.
        assertSame(middle.repository.styles["banner_style"], bannerObserver.values().last()[0].style)
    }
}

/*
 * Supplies promotion lists for the promotions page and for banner slots as reactive streams that
 * rebuild whenever a refresh subject fires. On each trigger the current config is read from
 * Repository, passed through ContentFilter, stripped of items whose action cannot be carried out,
 * given a resolved image URL and mapped to view models. The update methods store new config in
 * Repository first and then emit on the matching subject, so every rebuild reads the fresh data.
 * Both subjects are seeded at construction, so a subscriber gets a first result without waiting
 * for an update.
 */
package com.bralevo.middle.promotions

import android.content.Context
import android.text.TextUtils
import android.webkit.URLUtil
import com.bralevo.middle.data.Repository
import com.bralevo.middle.data.content.ContentFilter
import com.bralevo.middle.data.games.GamesRepository
import com.bralevo.middle.geturls.GetUrls
import com.bralevo.middle.lobby.model.promotions.BannerInfo
import com.bralevo.middle.lobby.model.promotions.PagePromotionInfo
import com.bralevo.middle.lobby.model.promotions.PromotionItem
import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.middle.model.config.promotions.PromotionsPageContentConfig
import com.bralevo.middle.model.promotions.PromotionBannerInfo
import com.bralevo.middle.model.promotions.PromotionInfo
import com.bralevo.middle.settings.Settings
import com.bralevo.unified.commons.AndroidUtils
import com.bralevo.unified.commons.UrlType
import com.bralevo.unified.commons.menu.Action
import com.bralevo.unified.commons.menu.ActionData
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

class PromotionsImpl(private val contentFilter: ContentFilter,
                     private val repository: Repository,
                     private val gamesRepository: GamesRepository,
                     private val settings: Settings,
                     private val getUrls: GetUrls,
                     private val context: Context) : Promotions {
    /**
     * The emitted values are never read; only the emission itself matters, as a signal to rebuild
     * the banner or page lists.
     */
    private val bannerUpdates = BehaviorSubject.create<Any>()
    private val pagePromotionUpdates = BehaviorSubject.create<Any>()

    /**
     * A non-null action outside this list makes canKeepItem drop the item.
     */
    private val PROMOTION_SUPPORTED_ACTIONS: List<Action> = listOf(Action.OpenGameCategory, Action.OpenUrl,
            Action.OpenUrlInBrowser, Action.OpenExternalUrl, Action.LaunchGame, Action.OpenApp, Action.Login,
            Action.OpenLogin, Action.None, Action.OpenCashier)

    /**
     * BehaviorSubject replays its latest value, so seeding here makes each new subscriber trigger
     * one build at once.
     */
    init {
        bannerUpdates.onNext(Any())
        pagePromotionUpdates.onNext(Any())
    }

    override fun getPagePromotions(): Observable<List<PagePromotionInfo>> {
        // Page items are filtered by action before image resolution, whereas banners are filtered
        // after being wrapped in BannerInfo.
        return pagePromotionUpdates
                .flatMap { contentFilter.filter(repository.promotionsPageContentConfig.promotions ?: emptyList()).map { promotions -> promotions.filter { canKeepPromotion(it) } } }
                .flatMapSingle { Observable.fromIterable(it).flatMapSingle { fillPromotionImage(it) }.map { toPagerPromotionInfo(it) }.toList() }
                .toFlowable(BackpressureStrategy.BUFFER)
                .toObservable()
    }

    /**
     * An absent id emits nothing for that trigger rather than an error, so the stream stays open
     * and emits once the promotion appears.
     */
    override fun getPagePromotion(id: String): Observable<PagePromotionInfo> = getPagePromotions()
            .flatMap { promotions ->
                val promotion = promotions.firstOrNull { it.promotionItem.id == id }
                if (promotion != null) Observable.just(promotion) else Observable.empty()
            }

    /**
     * A cell style must exist for every id; if getContentStyle returns null, the !! throws and the
     * page stream terminates with that error.
     */
    internal fun toPagerPromotionInfo(promotionItem: PromotionItem): PagePromotionInfo =
            PagePromotionInfo(promotionItem, getContentStyle(promotionItem.id)!!, repository.promotionsPageContentConfig.viewType)

    private fun promotionsStyle(): Style? {
        return repository.commonStyles.getConfigStyle("screen_promotions:promotions")
    }

    /**
     * The style is looked up once, at call time; an unknown styleId gives a single empty list and
     * never reacts to later banner updates.
     */
    override fun getBannerPromotions(styleId: String, promotionId: String): Observable<List<BannerInfo>> {
        val style = repository.styles?.get(styleId) ?: return Observable.just(emptyList())
        return bannerUpdates
                .flatMap { contentFilter.filter(repository.promotionsBannerConfig?.get(promotionId)?.promotions ?: emptyList()) }
                .flatMapSingle { promotionList -> Observable.fromIterable(promotionList)
                        .flatMapSingle { fillPromotionImage(it) }
                        .map { BannerInfo(it, style) }
                        .filter {
                            canKeepBanner(it)
                        }
                        .toList() }
                .toFlowable(BackpressureStrategy.BUFFER)
                .toObservable()
    }

    internal fun canKeepBanner(it: BannerInfo): Boolean = canKeepItem(it.promotionItem.action, it.promotionItem.actionData)

    internal fun canKeepPromotion(it: PromotionInfo): Boolean = canKeepItem(it.getAction(), it.actionData)

    /**
     * Examples: a null action is always kept; LaunchGame with gameId "g1" is kept only if
     * getGame("g1") is non-null; OpenGameCategory also needs the feature setting on; OpenApp needs
     * both appPackageName and url; the three URL actions need a non-empty url.
     */
    private fun canKeepItem(action: Action?, actionData: ActionData?): Boolean {
        return action == null || (PROMOTION_SUPPORTED_ACTIONS.contains(action)
                && !(action == Action.OpenGameCategory && (!settings.openCategoryFeatureSupported || TextUtils.isEmpty(actionData?.categoryId)
                || actionData?.categoryId?.let { gamesRepository.getCategory(it) } == null))
                && !(action == Action.LaunchGame && (TextUtils.isEmpty(actionData?.gameId)
                || actionData?.gameId?.let { gamesRepository.getGame(it) } == null))
                && !((action == Action.OpenUrlInBrowser || action == Action.OpenUrl || action == Action.OpenExternalUrl)
                && TextUtils.isEmpty(actionData?.url))
                && !(action == Action.OpenApp
                && (TextUtils.isEmpty(actionData?.appPackageName) || TextUtils.isEmpty(actionData?.url))))
    }

    /**
     * Lookup tries the id as a direct key first, then scans for a key whose suffix after the first
     * ':' equals the id, e.g. "cell:abc" matches "abc".
     */
    fun getContentStyle(id: String): Style? {
        var style = promotionsStyle()?.getContentStyle("promotion_cell_styles:styles")?.getContentStyle(id)
        if (style == null) {
            // Fall back to the first key whose part after the ':' matches the id
            promotionsStyle()?.getContentStyle("promotion_cell_styles:styles")?.content?.keys?.forEach {
                // A key with no ':' gives -1 here, so substring(0) compares the whole key.
                val ind = it.indexOf(":")
                val key = it.substring(ind + 1)
                if (key == id) {
                    return promotionsStyle()?.getContentStyle("promotion_cell_styles:styles")?.getContentStyle(it)
                }
            }
        }
        return style
    }

    internal fun fillPromotionImage(promotionInfo: PromotionInfo): Single<PromotionItem> {
        val imageUrl = findPromotionImageUrl(promotionInfo)
        return if (URLUtil.isValidUrl(imageUrl)) {
            Single.just(toPromotionItem(promotionInfo, imageUrl))
        } else getImagesFolderUrl().map {
            // A blank folder URL leaves the relative path unchanged.
            val fullImageUrl: String? = if (!it.isBlank()) "$it/$imageUrl" else imageUrl
            toPromotionItem(promotionInfo, fullImageUrl)
        }
    }

    private fun toPromotionItem(promotionInfo: PromotionInfo, imageUrl: String?): PromotionItem {
        return PromotionItem(promotionInfo.getId(), promotionInfo.getName(), promotionInfo.getDescription(),
                imageUrl, promotionInfo.getAction(), promotionInfo.actionData, promotionInfo.actionButtonText,
                promotionInfo.moreInfoText)
    }

    private fun findPromotionImageUrl(promotionInfo: PromotionInfo): String? {
        // In landscape the landscape image is preferred, falling back to the portrait image when
        // it is null.
        return if (AndroidUtils.isLandscape(context)) {
            promotionInfo.imageLandscape ?: promotionInfo.image
        } else {
            promotionInfo.image
        }
    }

    private fun getImagesFolderUrl(): Single<String> = getUrls.getUrlFromCacheSingle(UrlType.PROMOTIONS_IMAGES.id())

    override fun updateBannerInfo(promotionBannerInfo: PromotionBannerInfo) {
        // Storing before emitting matters: the rebuild triggered by onNext reads the config back
        // from Repository.
        repository.promotionsBannerConfig.set(promotionBannerInfo)
        bannerUpdates.onNext(promotionBannerInfo)
    }

    override fun updateBannerInfos(promotionBannerInfos: List<PromotionBannerInfo>) {
        promotionBannerInfos.forEach { repository.promotionsBannerConfig?.set(it) }
        // A single emission after all sets means subscribers rebuild once per batch, not once per
        // banner.
        bannerUpdates.onNext(promotionBannerInfos)
    }

    override fun updatePagePromotions(pagePromotions: PromotionsPageContentConfig) {
        repository.promotionsPageContentConfig = pagePromotions
        // Replacing the whole page config then emitting makes getPagePromotions and
        // getPagePromotion recompute from the new list.
        pagePromotionUpdates.onNext(pagePromotions)
    }
}

/*
 * Renders one promotion entry: update binds a PagePromotionInfo by styling labels, dividers and
 * icon from its style, filling localized texts and choosing the description area by view type, and
 * for app-opening promotions it tracks that app's download. Inflation through newInstance runs
 * onFinishInflate, which caches the child views and wires the icon and more-info clicks to the
 * callback, so setCallback and update must follow it. Download events arrive through
 * downloadServiceListener, are matched against downloadItem and posted through handler to
 * onDownloadStateChanged, which toggles the progress bar. onMeasure sizes the icon area from the
 * icon width and ICON_RATIO.
 */
package com.bralevo.unified.promotions

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.MarginLayoutParamsCompat
import androidx.core.view.ViewCompat
import com.bralevo.middle.downloadmanager.DownloadItem
import com.bralevo.middle.downloadmanager.DownloadManager
import com.bralevo.middle.downloadmanager.DownloadService
import com.bralevo.middle.lobby.model.promotions.PagePromotionInfo
import com.bralevo.middle.model.config.promotions.PromotionViewType
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.R
import com.bralevo.unified.commons.AndroidUtils
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.menu.Action
import com.bralevo.unified.utils.GlideImageProvider
import com.bralevo.unified.utils.Logger
import com.bralevo.unified.utils.StyleHelper
import com.bralevo.unified.utils.Utils
import com.bralevo.unified.view.ProgressViewWithAnimation

class PromotionView : LinearLayout {

    /**
     * The promotion last passed to update; it is null until then, and the click listeners and
     * onMeasure read it.
     */
    private var pagePromotionInfo: PagePromotionInfo? = null

    private var progressView: ProgressViewWithAnimation? = null
    private var iconContainer: View? = null
    private var icon: ImageView? = null
    private var iconBackground: ImageView? = null
    private var nameText: TextView? = null
    private var descriptionArea: View? = null
    private var descriptionText: TextView? = null
    private var detailedDescriptionArea: View? = null
    private var detailedDescription: TextView? = null
    private var moreInfoBtn: View? = null
    private var descriptionDivider: View? = null
    private var detailedDescriptionDivider: View? = null
    private var moreInfoDivider: View? = null
    private var morInfoText: TextView? = null

    private var nextArrow: ImageView? = null

    /**
     * The download tracked for an OpenApp promotion; update resets it each time, and download
     * events are compared against it.
     */
    internal var downloadItem: DownloadItem? = null

    private var callback: PromotionsCallback? = null

    /**
     * Created by the no-argument Handler constructor, so it posts onto the looper of the thread
     * that constructs the view; the download listener uses it to touch views from that thread.
     */
    internal var handler: Handler = Handler()

    /**
     * Only the attribute-taking constructors exist, so the view is built by layout inflation, as
     * newInstance does.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unregisters the listener object update may have registered, so a detached view stops
        // receiving download events.
        DownloadManager.get()!!.removeListener(downloadServiceListener)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // This runs after inflation has added the children, so these lookups resolve; every later
        // method dereferences the fields with !! and relies on this having run.
        progressView = findViewById(R.id.view_game_progress)
        iconContainer = findViewById(R.id.icon_container)
        icon = findViewById(R.id.view_promotion_icon)
        iconBackground = findViewById(R.id.placeholder_background)
        // The icon, not the whole row, opens the promotion.
        icon!!.setOnClickListener(clickListener)
        nameText = findViewById(R.id.promotion_name)
        descriptionText = findViewById(R.id.promotion_description)
        detailedDescription = findViewById(R.id.promotion_detailed_description)
        morInfoText = findViewById(R.id.more_info_text)
        descriptionDivider = findViewById(R.id.description_divider)
        detailedDescriptionDivider = findViewById(R.id.detailed_description_divider)
        moreInfoDivider = findViewById(R.id.more_info_divider)
        descriptionArea = findViewById(R.id.description_area)
        detailedDescriptionArea = findViewById(R.id.detailed_description_area)
        moreInfoBtn = findViewById(R.id.more_info_btn)
        moreInfoBtn!!.setOnClickListener(onMoreClickListener)
        nextArrow = findViewById(R.id.arrow_next)
    }

    fun setCallback(callback: PromotionsCallback) {
        this.callback = callback
    }

    fun update(pagePromotionInfo: PagePromotionInfo) {
        this.pagePromotionInfo = pagePromotionInfo

        val info = pagePromotionInfo.promotionItem
        val style = pagePromotionInfo.style

        // The root view is styled first, then each child from its own content style key.
        StyleHelper.applyViewStyle(this, style)

        // name
        StyleHelper.applyLabelStyle(nameText!!, style.getContentStyle(PROMOTION_NAME_ID))

        // description
        StyleHelper.applyLabelStyle(descriptionText!!, style.getContentStyle(PROMOTION_DESCRIPTION_ID))
        // detailed description
        StyleHelper.applyLabelStyle(detailedDescription!!, style.getContentStyle(PROMOTION_DESCRIPTION_ID))

        // more info
        StyleHelper.applyLabelStyle(morInfoText!!, style.getContentStyle(MORE_INFO_ID))
        StyleHelper.applyImageStyle(nextArrow!!, style.getContentStyle(NEXT_ARROW_ID))

        // The progress bar style is optional; its corner radius is overwritten from a dimension
        // before it is applied.
        val progressStyle = style.getContentStyle("loading_bar:progress_game_item_download")
        if (progressStyle != null) {
            progressStyle.setCornerRadius(resources.getDimensionPixelOffset(R.dimen.promotion_screen_view_icon_conner_radius))
            progressView!!.applyStyle(progressStyle)
        }

        // The description divider takes its own style, or else the generic separator style, and is
        // hidden when neither exists.
        var dividerStyle = style.getContentStyle(DESCRIPTION_DIVIDER_ID)
        if (dividerStyle == null) {
            dividerStyle = style.getContentStyle("separator:separator_")
        }
        if (dividerStyle != null) {
            StyleHelper.setViewBackground(descriptionDivider!!, dividerStyle!!.backgroundColor)
        }
        descriptionDivider!!.visibility = if (dividerStyle != null) View.VISIBLE else View.GONE

        // The other two dividers only get a colour when the generic separator style exists;
        // otherwise they keep whatever background they already had.
        val styleDivider = style.getContentStyle("separator:separator_")
        if (styleDivider != null) {
            val dividerColor = styleDivider!!.backgroundColor
            StyleHelper.setViewBackground(detailedDescriptionDivider!!, dividerColor)
            StyleHelper.setViewBackground(moreInfoDivider!!, dividerColor)
        }

        // apply placeholder bg and image
        val app = context.applicationContext as LobbyApplication
        val middleLayer = app.middleLayer
        // The placeholder image and colour come from the app-wide layout config, not from the
        // promotion.
        AndroidUtils.setPlaceholder(iconBackground!!, middleLayer.repository.configs.layoutInfo.placeholderImage)
        StyleHelper.applyGameIconBackgroundColor(iconBackground!!, null, middleLayer.repository.configs.layoutInfo.placeholderBgColor)

        if (style != null) {
            // With image borders the icon container loses its top and start margins, plus the
            // bottom margin in landscape or the end margin in portrait. The same border padding
            // goes on both the icon and the placeholder so the two stay aligned.
            if (style!!.hasImageBorders()!!) {
                val icParams = iconContainer!!.layoutParams as ViewGroup.MarginLayoutParams
                icParams.topMargin = 0
                MarginLayoutParamsCompat.setMarginStart(icParams, 0);
                if (AndroidUtils.isLandscape(context)) {
                    icParams.bottomMargin = 0
                } else {
                    MarginLayoutParamsCompat.setMarginEnd(icParams, 0)
                }

                val border = resources.getDimensionPixelSize(R.dimen.promotion_screen_item_image_border)
                icon!!.setPadding(border, border, border, border)
                iconBackground!!.setPadding(border, border, border, border)
                requestLayout()
            }
        }

        if (icon != null) {
            // Loads the promotion image into the icon with corners rounded by the phone_3dp_w
            // dimension, after passing the path through resolveImageUrlNoDpi.
            GlideImageProvider.ImageLoaderBuilder.forView(icon!!).path(Uri.parse(StyleHelper.resolveImageUrlNoDpi(info.image))).radius(context.resources.getDimension(R.dimen.phone_3dp_w).toInt()).build()
        }
        // Brought in front of the placeholder background so the loaded image covers it.
        icon!!.bringToFront()
        nameText!!.text = I18N.get(info.name)
        descriptionText!!.text = I18N.get(info.description)
        // The detailed area repeats the same description text; for MoreInfoType it is shown on one
        // line, ellipsized at the end.
        detailedDescription!!.text = I18N.get(info.description)
        morInfoText!!.text = I18N.get("LOBBY_PROMOTIONS_SCREEN_MORE_INFO")

        val viewType = pagePromotionInfo.viewType
        // The more-info button needs both MoreInfoType and a MORE_INFO_ID style; if either is
        // missing, it is hidden.
        moreInfoBtn!!.visibility = if (viewType === PromotionViewType.MoreInfoType) View.VISIBLE else View.GONE
        if (style.getContentStyle(MORE_INFO_ID) == null) {
            moreInfoBtn!!.visibility = View.GONE
        }
        // General shows the short description area and MoreInfo the detailed one; any other view
        // type hides both.
        descriptionArea!!.visibility = if (viewType === PromotionViewType.GeneralType) View.VISIBLE else View.GONE
        detailedDescriptionArea!!.visibility = if (viewType === PromotionViewType.MoreInfoType) View.VISIBLE else View.GONE
        if (viewType === PromotionViewType.MoreInfoType && detailedDescription != null) {
            detailedDescription!!.maxLines = 1
            detailedDescription!!.ellipsize = TextUtils.TruncateAt.END
        }

        // A view bound again drops the download of its previous promotion.
        DownloadManager.get()!!.removeListener(downloadServiceListener)
        downloadItem = null
        // Only OpenApp promotions track a download. An installed app, or an item already
        // Downloaded, hides the progress bar without subscribing; otherwise the listener is added
        // and the current state is rendered at once. Every other action just hides the progress
        // bar.
        if (info.action === Action.OpenApp) {
            val packageName = info.actionData!!.appPackageName
            if (AndroidUtils.isInstalled(this@PromotionView.context, packageName!!)) {
                switchToDownloaded()
                return
            }

            downloadItem = Utils.getDownloadItemForPromotions(context, info)
            if (downloadItem!!.state !== DownloadItem.State.Downloaded) {
                DownloadManager.get()!!.addListener(downloadServiceListener)
                onDownloadStateChanged(downloadItem!!.state)
            } else {
                switchToDownloaded()
            }
            return
        }

        switchToDefault()
    }

    /**
     * Measures once to learn the icon width, derives the icon area height from it, then measures
     * again so the new height takes effect. For example, a 270 px wide icon with no start or end
     * padding gives 270 / 3.375 = 80 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val contentWidth = icon!!.measuredWidth
        val paddingWidth = ViewCompat.getPaddingStart(icon!!) + ViewCompat.getPaddingEnd(icon!!)
        val contentHeight = ((contentWidth + paddingWidth).toFloat() / ICON_RATIO).toInt()

        val style = if (pagePromotionInfo != null) pagePromotionInfo!!.style else null
        if (style != null) {
            // In landscape with image borders, the container and placeholder stretch to the row
            // height and only the icon itself gets the derived height.
            if (style!!.hasImageBorders()!! && AndroidUtils.isLandscape(context)) {
                iconContainer!!.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                iconBackground!!.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                icon!!.layoutParams.height = contentHeight
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                return
            }
        }

        iconContainer!!.layoutParams.height = contentHeight

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * These four switches differ only in progress bar visibility: downloading and paused show it,
     * while default and downloaded hide it.
     */
    private fun switchToDefault() {
        progressView!!.visibility = View.GONE
    }

    private fun switchToDownloading() {
        progressView!!.visibility = View.VISIBLE
    }

    private fun switchToPaused() {
        progressView!!.visibility = View.VISIBLE
    }

    private fun switchToDownloaded() {
        progressView!!.visibility = View.GONE
    }

    private fun onDownloadStateChanged(state: DownloadItem.State) {
        // progress in percent, the small addend guards against a zero total size
        val progress = (100.0 * downloadItem!!.downloadedSize / (downloadItem!!.totalSize + 0.000001)).toInt()
        Logger.d("PromotionView", "state $state progress $progress")
        when (state) {
            DownloadItem.State.Downloading -> {
                switchToDownloading()
                progressView!!.setProgress(progress)
            }
            // A finished download reports the banner as clicked, so the promotion's action runs as
            // if the user had tapped it; then the progress bar is hidden.
            DownloadItem.State.Downloaded -> {
                if (pagePromotionInfo != null && callback != null) {
                    callback!!.onBannerClicked(pagePromotionInfo!!)
                }

                switchToDefault()
            }
            // A queued download looks paused with its progress only while Wi-Fi is connected;
            // without Wi-Fi it looks idle.
            DownloadItem.State.InQueue -> if (AndroidUtils.hasWiFiConnection(context)) {
                switchToPaused()
                progressView!!.setProgress(progress)
            } else {
                switchToDefault()
            }
            DownloadItem.State.Paused -> {
                switchToPaused()
                progressView!!.setProgress(progress)
            }
            else -> switchToDefault()
        }
    }

    /**
     * Attached to the icon in onFinishInflate; assigning another listener here later does not
     * rebind the icon.
     */
    var clickListener: View.OnClickListener = PromotionClickListener(this)

    internal class PromotionClickListener(private val promotionView: PromotionView) : OnClickListener {

        override fun onClick(v: View) {
            // Clicks require setCallback and update to have run first: a missing callback throws
            // AssertionError, and a missing promotion fails on !!.
            if (promotionView.callback == null) throw AssertionError()
            promotionView.callback!!.onBannerClicked(promotionView.pagePromotionInfo!!)
        }
    }

    var onMoreClickListener: View.OnClickListener = PromotionMoreClickListener(this)

    internal class PromotionMoreClickListener(private val promotionView: PromotionView) : OnClickListener {

        override fun onClick(v: View) {
            if (promotionView.callback == null) throw AssertionError()
            // Unlike the banner click, this passes the icon view along with the promotion.
            promotionView.callback!!.onMoreInfoClicked(promotionView.icon!!, promotionView.pagePromotionInfo!!)
        }
    }

    /**
     * Kept as one object so that removeListener in update and onDetachedFromWindow matches the
     * instance that addListener registered. All three callbacks ignore items other than
     * downloadItem and hand UI work to handler.
     */
    internal var downloadServiceListener: DownloadService.DownloadServiceListener = object : DownloadService.DownloadServiceListener {

        override fun onProgress(item: DownloadItem, downloadedSize: Long, totalSize: Long) {
            Logger.d("Promotions", "onProgress " + item.id + " downloadedSize " + downloadedSize + " totalSize " + totalSize)
            // Compared with ==, so matching uses DownloadItem equality rather than identity.
            if (item == downloadItem) {
                // progress in percent of the whole size, e.g. 1536 of 4096 bytes gives 37
                val progress = 100.0 * downloadedSize / totalSize
                handler.post { progressView!!.setProgress(progress.toInt()) }
            }
        }

        override fun stateChanged(item: DownloadItem) {
            Logger.d("Promotions", "stateChanged " + item.id + " state " + item.state)
            if (item == downloadItem) {
                // The state is read when the callback fires, so each change is shown once.
                val state = item.state
                handler.post { onDownloadStateChanged(state) }
            }
        }

        override fun onFailed(item: DownloadItem, exception: Exception) {
            Logger.d("Promotions", "onFailed " + item.id + " exception " + exception)
            if (item == downloadItem) {
                // A failure is shown by re-rendering whatever state the item reports when the
                // posted block runs.
                handler.post { onDownloadStateChanged(item.state) }
            }
        }
    }

    companion object {
        private val ICON_BACKGROUND_ID = "icon_background"
        private val PROMOTION_NAME_ID: String
        private val PROMOTION_DESCRIPTION_ID: String
        private val MORE_INFO_ID: String
        private val NEXT_ARROW_ID: String
        private val DESCRIPTION_DIVIDER_ID: String

        /**
         * Width-to-height ratio of the icon area, used in onMeasure.
         */
        private var ICON_RATIO = 3.375f

        /**
         * Inflates without attaching to parent, so the caller must add the view; the layout root
         * must be a PromotionView for the cast to succeed.
         */
        fun newInstance(context: Context, parent: ViewGroup): PromotionView {
            val layoutInflater = LayoutInflater.from(context)
            return layoutInflater.inflate(R.layout.view_promotion_item, parent, false) as PromotionView
        }

        init {
            // Keys passed to style.getContentStyle; most carry a type prefix before the colon,
            // while the divider key has none.
            PROMOTION_NAME_ID = "label:promotion_name"
            PROMOTION_DESCRIPTION_ID = "label:promotion_description"
            MORE_INFO_ID = "label:more_info"
            NEXT_ARROW_ID = "imageview:next_arrow"
            DESCRIPTION_DIVIDER_ID = "description_divider"
        }
    }
}

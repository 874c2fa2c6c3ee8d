package com.bralevo.unified.utils

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.bralevo.middle.MiddleLayer
import com.bralevo.middle.downloadmanager.DownloadItem
import com.bralevo.middle.downloadmanager.DownloadManager
import com.bralevo.middle.lobby.model.promotions.PromotionItem
import com.bralevo.middle.geturls.GetUrls
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.commons.AndroidUtils
import com.bralevo.unified.commons.UrlType
import io.reactivex.Single
import java.net.URI

/**
 * URL helpers of the lobby screens. A URL that carries openIn=browser always opens in the
 * browser.
 */
object Utils {
    private const val OPEN_IN_PARAM = "openIn"
    private const val BROWSER = "browser"

    /**
     * Opens url, or the URL the brand config keeps under that id, in the browser when it asks for
     * it or when no in-app opener is given; otherwise runs openInApp.
     */
    @JvmStatic
    @JvmOverloads
    fun openUrlWithMode(context: Context, getUrls: GetUrls, url: String, openInApp: (() -> Unit)? = null) {
        // A URL with a scheme is used as it is. Anything else is taken as an id and looked up in
        // the brand config.
        val target = if (Uri.parse(url).scheme != null) Single.just(url) else getUrls.getUrl(url)
        target.subscribe({ resolved ->
            if (openInApp == null || isOpenInBrowser(resolved)) {
                AndroidUtils.openUrlInExternalBrowser(context, resolved)
            } else {
                openInApp()
            }
        }, {
            // A URL id that can't be resolved is still opened in the app, whose page tells the user.
            Logger.e(it)
            // With no in-app opener, a failed lookup only logs and nothing opens.
            openInApp?.invoke()
        })
    }

    /**
     * Opens the registration page in the browser when its URL asks for it; otherwise hands the URL
     * to openInApp.
     */
    @JvmStatic
    fun openRegistrationWithMode(activity: Activity, middleLayer: MiddleLayer, openInApp: (String) -> Unit) {
        // A failed lookup only logs, and openInApp is not called.
        middleLayer.getUrls.getUrl(UrlType.REGISTRATION).subscribe({ url ->
            if (isOpenInBrowser(url)) AndroidUtils.openUrlInExternalBrowser(activity, url) else openInApp(url)
        }, { Logger.e(it) })
    }

    /**
     * A relative url is resolved against baseUrl, the page it was found on; any other comes back
     * as it is.
     */
    @JvmStatic
    fun handleRelativeUrl(url: String?, baseUrl: String?): String? {
        // A missing url or baseUrl, or an absolute url, comes back unchanged.
        if (url == null || baseUrl == null || Uri.parse(url).scheme != null) return url
        // For example, "../img/a.png" against "/site/pages/x.html" gives "/site/img/a.png". A URL
        // that java.net.URI can't parse throws here.
        return URI(baseUrl).resolve(url).toString()
    }

    private fun isOpenInBrowser(url: String): Boolean =
            BROWSER.equals(Uri.parse(url).getQueryParameter(OPEN_IN_PARAM), ignoreCase = true)

    /**
     * The download of the app an OpenApp promotion offers: its package's APK from the promotion's
     * URL (one that starts with "/" on the licensee's services domain), as the download manager
     * keeps it.
     */
    @JvmStatic
    fun getDownloadItemForPromotions(context: Context, promotionItem: PromotionItem): DownloadItem {
        // Both !! throw when the promotion has no action data or no package name.
        val packageName = promotionItem.actionData!!.appPackageName!!
        // One file per package, so offers of the same app map to the same file.
        val file = java.io.File(context.filesDir, "downloads/$packageName.apk")
        // A missing URL is passed on as an empty string.
        val url = (context.applicationContext as LobbyApplication).middleLayer.multiDomain.processUrl(promotionItem.actionData.url ?: "")
        return DownloadManager.get().getItem(DownloadItem(packageName, url, file))
    }
}

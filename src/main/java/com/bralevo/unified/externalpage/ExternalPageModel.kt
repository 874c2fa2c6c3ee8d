package com.bralevo.unified.externalpage

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.bralevo.middle.MiddleLayer
import com.bralevo.unified.commons.UrlType
import com.bralevo.unified.commons.model.GameInfo
import com.bralevo.unified.commons.utils.rx.RxBridge
import com.bralevo.unified.commons.webkit.Htcmd
import com.bralevo.unified.commons.webkit.HtcmdCommandHandler
import com.bralevo.unified.commons.webkit.UnifiedWebViewClient
import rx.Observable

/**
 * The page's data: its URL (given, or the brand's URL for the URL id, with the query's values
 * added as parameters), the page's back URL and stored login command; the page's commands are
 * registered with its web view client.
 */
class ExternalPageModel(
        private val context: Context?,
        private val webViewClient: UnifiedWebViewClient,
        private val middleLayer: MiddleLayer,
        private val urlId: String?,
        private val pageUrl: String?,
        private val currentGame: GameInfo?,
        private val query: Bundle?
) : ExternalPageContract.Model {

    /**
     * Null until the presenter sets it.
     */
    private var backUrl: String? = null
    private var lastLoginCommand: Htcmd? = null
    /**
     * The page stays open after a login unless it is told otherwise.
     */
    private var stayOnPageAfterLogin = true

    override fun getUrl(): Observable<String> {
        // A given page URL wins over the URL id.
        val source: Observable<String> = if (pageUrl != null) {
            Observable.just(pageUrl)
        } else {
            // With neither a URL nor an id, the brand's URL for the empty id is asked for. The
            // middle layer's stream is bridged to an rx.Observable.
            RxBridge.create(middleLayer.getUrls.getUrl(urlId ?: "").toObservable())
        }
        // The query is added whichever source gave the URL.
        return source.map { withQuery(it) }
    }

    private fun withQuery(url: String): String {
        // A null or empty query leaves the URL unchanged.
        if (query == null || query.isEmpty) return url
        val builder = Uri.parse(url).buildUpon()
        for (key in query.keySet()) {
            // For example, "page?a=1" with the query {lang="en", openCashierAfterSignUp=true}
            // gives "page?a=1&lang=en". The flag is for the app, not the page. Values go through
            // toString, so 5 becomes "5", and null values are skipped.
            if (key != OPEN_CASHIER_AFTER_SIGN_UP) query.get(key)?.let { builder.appendQueryParameter(key, it.toString()) }
        }
        return builder.build().toString()
    }

    override fun getUrlId(): String? = urlId

    override fun getBackUrl(): String? = backUrl

    override fun setBackUrl(backUrl: String?) {
        this.backUrl = backUrl
    }

    override fun getCurrentGame(): GameInfo? = currentGame

    /**
     * An absent key reads as false.
     */
    override fun isOpenCashierAfterSignUp(): Boolean = query?.getBoolean(OPEN_CASHIER_AFTER_SIGN_UP) == true

    /** The brand's cashier opens outside the app. */
    override fun openInExternalBrowser(): Boolean = UrlType.DEPOSIT.id().equals(urlId, ignoreCase = true) &&
            middleLayer.repository.configs.licenseeSettings.isExternalCashier

    override fun storeLastLoginCommand(htcmd: Htcmd) {
        lastLoginCommand = htcmd
    }

    override fun lastLoginCommand(): Htcmd? = lastLoginCommand

    override fun stayOnPageAfterLogin(stay: Boolean) {
        stayOnPageAfterLogin = stay
    }

    override fun stayOnPageAfterLogin(): Boolean = stayOnPageAfterLogin

    override fun registerHtcmdCommandHandler(commandName: String, commandHandler: HtcmdCommandHandler) {
        webViewClient.registerHtcmdCommandHandler(commandName, commandHandler)
    }

    override fun unregisterHtcmdCommandHandler(handler: HtcmdCommandHandler) {
        webViewClient.unregisterHtcmdCommandHandler(handler)
    }

    companion object {
        /** A query value: after a sign-up on this page the cashier opens. */
        const val OPEN_CASHIER_AFTER_SIGN_UP = "openCashierAfterSignUp"
    }
}

package com.bralevo.unified.commons.webkit

/**
 * Opens the URLs a page or a lobby screen hands on: a tel/sms/mailto link, the browser, or an
 * in-app page.
 */
interface ExternalPageNavigator {
    fun handleWebViewScheme(url: String)

    fun openUrlInBrowser(url: String)

    /**
     * With noHeader true the in-app page opens without its header.
     */
    fun openUrl(pageParams: ExternalPageParams, noHeader: Boolean)
}

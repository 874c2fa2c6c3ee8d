package com.bralevo.unified.commons.webkit

/**
 * The htcmd "deeplink" command: its data, or its `url` parameter, is opened as the app's deep link.
 */
class HtcmdDeepLinkHandler(private val deepLinkNavigator: DeepLinkNavigator?) : HtcmdCommandHandler {
    override fun onCommand(htcmd: Htcmd) {
        val link = htcmd.data ?: htcmd.get<String>(HtcmdConstants.PARAM_URL)
        if (!link.isNullOrEmpty()) deepLinkNavigator?.openDeepLink(link)
    }
}

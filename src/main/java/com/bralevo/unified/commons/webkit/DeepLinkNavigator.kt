package com.bralevo.unified.commons.webkit

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.bralevo.middle.deeplink.DeepLinkHelper

/**
 * Opens a deep link of the app, as if the app had been started with it.
 */
interface DeepLinkNavigator {
    fun openDeepLink(link: String)
}

/**
 * Sends the link to the app's deep-link entry, marked as coming from the app itself.
 */
class IntentDeepLinkNavigator(private val context: Context) : DeepLinkNavigator {
    override fun openDeepLink(link: String) {
        context.startActivity(Intent(DeepLinkHelper.ACTION_DEEP_LINK_OPEN, Uri.parse(link))
                .setPackage(context.packageName)
                .putExtra(DeepLinkHelper.EXTRA_EXTERNAL_DEEP_LINK_SOURCE, false)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

package com.bralevo.unified.commons.webkit

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.bralevo.middle.deeplink.DeepLinkHelper
import com.bralevo.unified.splashscreen.SplashScreenActivity

/**
 * Opens a deep link of the app, as if the app had been started with it.
 */
interface DeepLinkNavigator {
    fun openDeepLink(link: String)
}

/**
 * Sends the link to the app's deep-link entry, the splash screen, marked as coming from the app
 * itself. The entry is named, as the link's data would not match its data-less intent filter.
 */
class IntentDeepLinkNavigator(private val context: Context) : DeepLinkNavigator {
    override fun openDeepLink(link: String) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such as
        // the application.
        context.startActivity(Intent(DeepLinkHelper.ACTION_DEEP_LINK_OPEN, Uri.parse(link))
                .setClass(context, SplashScreenActivity::class.java)
                .putExtra(DeepLinkHelper.EXTRA_EXTERNAL_DEEP_LINK_SOURCE, false)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

package com.bralevo.middle.deeplink

import android.content.Intent

/**
 * Deep links open the app with the action [ACTION_DEEP_LINK_OPEN] and the link as the intent's
 * data.
 */
object DeepLinkHelper {
    const val ACTION_DEEP_LINK_OPEN = "com.bralevo.unified.DEEP_LINK_OPEN"
    /**
     * A missing extra means external; only an explicit false marks a link as the app's own.
     */
    const val EXTRA_EXTERNAL_DEEP_LINK_SOURCE = "isExternalDeepLinkSource"

    /**
     * A deep link came from outside the app unless the app's own sender marked it otherwise; the
     * mark travels with the link from screen to screen.
     */
    @JvmStatic
    fun isExternalDeepLinkSource(intent: Intent): Boolean =
            intent.getBooleanExtra(EXTRA_EXTERNAL_DEEP_LINK_SOURCE, true)
}

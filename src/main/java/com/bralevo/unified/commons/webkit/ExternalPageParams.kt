/*
 * Holds settings for opening an external web page; only url lacks a default.
 */
package com.bralevo.unified.commons.webkit

import android.os.Bundle

data class ExternalPageParams(val url: String,
                              val title: String? = null,
                              val isFullScreen: Boolean = false,
                              val openNewWindowUrlsInExternalBrowser: Boolean = false,
                              val showBonusMessages: Boolean = true,
                              val isBonusGame: Boolean = false,
                              val urlParams: Bundle? = null) {
    /**
     * True if any setting other than title departs from its default; with only url and title set
     * it returns false.
     */
    fun openInActivity(): Boolean = isFullScreen || openNewWindowUrlsInExternalBrowser || !showBonusMessages || isBonusGame || urlParams != null
}

package com.bralevo.middle.deviceprint

import android.content.Context
import android.os.Build
import android.util.Base64
import android.webkit.WebView
import com.bralevo.unified.commons.AndroidUtils

/**
 * The device's print ("black box") that the login sends for fraud checks: the device's make,
 * model, system version and id, encoded.
 */
class DevicePrint(private val context: Context) {
    /**
     * Computed on each read. Base64 without line breaks has no quote characters, so it can sit
     * inside the JavaScript string literal below.
     */
    val blackBox: String
        get() = Base64.encodeToString(listOf(Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE,
                AndroidUtils.getAndroidDeviceId(context)).joinToString(";").toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** Answers a page's request for the black box ([REQUEST] message) with a call of its [CALLBACK]. */
    fun inject(webView: WebView, messages: rx.Observable<String?>) {
        messages.filter { it == REQUEST }.subscribe {
            // evaluateJavascript has to run on the WebView's thread, hence post. A page without
            // the callback gets nothing.
            webView.post { webView.evaluateJavascript("window.$CALLBACK && window.$CALLBACK('$blackBox');", null) }
        }
    }

    companion object {
        const val REQUEST = "getBlackBox"
        const val CALLBACK = "onBlackBox"
    }
}

package com.bralevo.middle.model.config

import com.google.gson.annotations.SerializedName

/**
 * Callback URLs that pages may be redirected to.
 */
class CallbackUrlsConfig : ArrayList<CallbackUrlsConfig.CallbackUrl>() {

    /** A URL a page goes to that matches: every part the matcher names must be equal. */
    class CallbackUrl {
        var matcher: Matcher? = null
        var action: CallbackUrlAction? = null
        /**
         * The JSON key drops the "is" prefix the Kotlin property carries.
         */
        @SerializedName("cancelsNavigation")
        var isCancelsNavigation: Boolean = false
    }

    class Matcher {
        var scheme: String? = null
        var host: String? = null
        var path: String? = null
        /** A text the URL contains. */
        var inurl: String? = null
    }

    enum class CallbackUrlAction {
        /**
         * The config spells the action in lower camel case.
         */
        @SerializedName("openUrlInBrowser")
        OpenUrlInBrowser
    }
}

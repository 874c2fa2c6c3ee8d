package com.bralevo.middle.analytics.appsflyer

import android.net.Uri
import org.json.JSONObject

/**
 * The AppsFlyer conversion data of this install, as the conversion listener last received it.
 */
object AppsFlyerConversionData {
    /**
     * Volatile, so readers on other threads see the map the listener last stored.
     */
    @Volatile
    private var conversionData: Map<String, Any?>? = null

    fun setConversionData(data: Map<String, Any?>?) {
        conversionData = data
    }

    fun getFullConversionData(): Map<String, Any?>? = conversionData

    /**
     * Sets each conversion value as a query parameter of the URL, replacing a parameter of the same
     * name; null values are left out. Without conversion data the URL comes back unchanged.
     */
    fun replaceUrlParameters(url: String): String {
        // Reads the map once, so a set during this call can't mix two maps.
        val data = conversionData?.filterValues { it != null }
        if (data.isNullOrEmpty()) {
            return url
        }
        val uri = Uri.parse(url)
        // Kept parameters come first and conversion values after. "?a=1&b=2" with data {b=3} gives
        // "?a=1&b=3".
        val builder = uri.buildUpon().clearQuery()
        for (name in uri.queryParameterNames) {
            if (!data.containsKey(name)) {
                uri.getQueryParameters(name).forEach { builder.appendQueryParameter(name, it) }
            }
        }
        data.forEach { (name, value) -> builder.appendQueryParameter(name, value.toString()) }
        return builder.build().toString()
    }

    /**
     * A script that hands the conversion data to the registration page, or "" without data.
     */
    val jsToInject: String
        get() {
            val data = conversionData
            // Unlike replaceUrlParameters, this does not filter out null values first.
            return if (data.isNullOrEmpty()) "" else "window.appsFlyerConversionData = ${JSONObject(data)};"
        }
}

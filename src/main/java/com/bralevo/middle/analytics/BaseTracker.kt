package com.bralevo.middle.analytics

import android.app.Application
import com.bralevo.middle.model.sdk.EventParam
import com.bralevo.middle.model.sdk.ParamMap
import com.bralevo.middle.model.sdk.ParamValue
import com.bralevo.middle.model.sdk.SdkInfo

/**
 * One analytics SDK behind the app's analytics: started once with the application, then fed
 * events, tags and the signed-in user's data.
 */
abstract class BaseTracker(val sdkInfo: SdkInfo?) {
    /**
     * The last user data handed over, or null before the first.
     */
    protected var trackerData: ITrackerData? = null

    abstract fun init(application: Application)

    abstract fun sendTrackerEvent(event: TrackerEvent)

    abstract fun sendTrackerTag(tag: TrackerTag)

    /**
     * A tracker that adds nothing to URLs returns the URL unchanged.
     */
    open fun replaceUrlParameters(urlId: String, url: String): String = url

    /**
     * The default adds nothing to the joined page script.
     */
    open fun getSpecificDataToInjectToWebView(urlId: String): String = ""

    open fun updateWithTrackerData(userData: ITrackerData) {
        // An override must call this, or trackerData stays stale.
        trackerData = userData
    }

    /**
     * The event's parameters as plain values, nested parameter maps as nested maps; null when the
     * event has none.
     */
    protected fun paramsJsonMap(event: TrackerEvent): Map<String, Any>? = event.params?.let { toPlainMap(it) }

    private fun toPlainMap(params: Map<String, *>): Map<String, Any> {
        val result = LinkedHashMap<String, Any>()
        for ((key, value) in params) {
            // A null value, or one that becomes null, leaves its key out altogether.
            toPlainValue(value)?.let { result[key] = it }
        }
        return result
    }

    /**
     * Maps are converted recursively, with keys turned into strings. For example, {"a":
     * ParamValue(1), "b": null} gives {"a": 1}.
     */
    private fun toPlainValue(value: Any?): Any? = when (value) {
        is ParamValue -> value.value
        is ParamMap -> toPlainMap(value.params)
        is Map<*, *> -> toPlainMap(value.mapKeys { it.key.toString() })
        is EventParam -> value.toString()
        else -> value
    }
}

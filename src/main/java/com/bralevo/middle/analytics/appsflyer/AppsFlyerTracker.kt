/*
 * Connects the AppsFlyer SDK to the tracker layer. `init` stores the `Application`, sets the
 * Android ID, registers a conversion listener from `ConversionListenerFactory`, picks a key from
 * `sdkInfo` and starts the SDK. `init` must run before the other overrides, because
 * `sendTrackerEvent` and `isDebugEnabled` read the stored application, and `isDebugEnabled` throws
 * through `!!` while it is null. Registration URLs are rewritten through
 * `AppsFlyerConversionData`, and customer ids from tracker data are passed on to the SDK.
 */
package com.bralevo.middle.analytics.appsflyer

import android.app.Application
import android.content.pm.ApplicationInfo
import com.appsflyer.AppsFlyerLib
import com.bralevo.middle.MiddleLayer
import com.bralevo.middle.R
import com.bralevo.middle.analytics.BaseTracker
import com.bralevo.middle.analytics.ITrackerData
import com.bralevo.middle.analytics.TrackerEvent
import com.bralevo.middle.analytics.TrackerTag
import com.bralevo.middle.model.sdk.SdkInfo
import com.bralevo.unified.commons.AndroidUtils
import com.bralevo.unified.commons.UrlType

class AppsFlyerTracker(val middleLayer: MiddleLayer, sdkInfo: SdkInfo?): BaseTracker(sdkInfo) {
    private var application: Application? = null

    override fun init(application: Application) {
        this.application = application

        AppsFlyerLib.getInstance().setAndroidIdData(AndroidUtils.getAndroidDeviceId(application))

        AppsFlyerLib.getInstance().registerConversionListener(application,
                ConversionListenerFactory.getAppsFlyerConversionListener(application, this, middleLayer))

        // The key is chosen in two steps. A debuggable app uses `sdkInfo.development` and any
        // other app uses `production`, each falling back to `sdkInfo` itself. The
        // `is_google_play_build` flag then picks `playstoreKey` or `key`. A null `sdkInfo` throws
        // here.
        val sdkInfoForBuildType = getSdkInfoForBuildType(sdkInfo)
        var key = if (application.resources.getBoolean(R.bool.is_google_play_build)) {
            sdkInfoForBuildType!!.playstoreKey
        } else {
            sdkInfoForBuildType!!.key
        }
        AppsFlyerLib.getInstance().start(application, key)
    }

    private fun getSdkInfoForBuildType(sdkInfo: SdkInfo?): SdkInfo? {
        return if (isDebugEnabled()) {
            sdkInfo!!.development ?: sdkInfo
        } else {
            sdkInfo!!.production ?: sdkInfo
        }
    }

    private fun isDebugEnabled(): Boolean {
        // Infix `and` binds tighter than `!=`, so this tests the `FLAG_DEBUGGABLE` bit of the
        // manifest flags.
        return application!!.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    override fun sendTrackerEvent(event: TrackerEvent) {
        AppsFlyerLib.getInstance().logEvent(application, event.name, paramsJsonMap(event))
    }

    override fun sendTrackerTag(tag: TrackerTag) {
    }

    override fun replaceUrlParameters(urlId: String, url: String): String {
        // The URL id is compared case-insensitively, and only the registration URL is rewritten.
        return if (UrlType.REGISTRATION.id().equals(urlId, true)) {
            AppsFlyerConversionData.replaceUrlParameters(url)
        } else url
    }

    override fun getSpecificDataToInjectToWebView(urlId: String): String {
        val listenerSimpleName = application?.resources?.getString(R.string.apps_flyer_listener) ?: ""
        // The script is injected only for the registration URL, and only when the
        // `apps_flyer_listener` string resource equals this literal. Before `init`, the resource
        // lookup yields an empty string, so nothing is injected.
        return if (UrlType.REGISTRATION.id().equals(urlId, true) && listenerSimpleName == "SunVegas") {
            AppsFlyerConversionData.jsToInject
        } else ""
    }

    override fun updateWithTrackerData(userData: ITrackerData) {
        super.updateWithTrackerData(userData)
        AppsFlyerLib.getInstance().setCustomerUserId(userData.customerId)
    }

    companion object {
        const val TAG = "AppsFlyer"
    }
}

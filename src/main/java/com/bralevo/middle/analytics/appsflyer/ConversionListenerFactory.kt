package com.bralevo.middle.analytics.appsflyer

import android.app.Application
import com.appsflyer.AppsFlyerConversionListener
import com.bralevo.middle.MiddleLayer
import com.bralevo.unified.utils.Logger

/**
 * Makes the listener that keeps the conversion data AppsFlyer reports for this install.
 */
object ConversionListenerFactory {
    fun getAppsFlyerConversionListener(application: Application, tracker: AppsFlyerTracker,
                                       middleLayer: MiddleLayer): AppsFlyerConversionListener {
        return object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(data: MutableMap<String, Any?>?) {
                // Copied into a HashMap, so later changes to the SDK's map don't reach the stored
                // data.
                AppsFlyerConversionData.setConversionData(data?.let { HashMap(it) })
            }

            /**
             * A failure leaves the previously stored data in place.
             */
            override fun onConversionDataFail(error: String?) {
                Logger.e(AppsFlyerTracker.TAG, error)
            }

            /**
             * App-open attribution is ignored; only conversion data is kept.
             */
            override fun onAppOpenAttribution(data: MutableMap<String, String>?) {
            }

            override fun onAttributionFailure(error: String?) {
                Logger.e(AppsFlyerTracker.TAG, error)
            }
        }
    }
}

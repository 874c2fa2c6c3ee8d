package com.bralevo.middle.analytics

import android.net.Uri
import org.robolectric.RuntimeEnvironment
import com.appsflyer.AppsFlyerProperties
import com.bralevo.middle.MiddleLayer
import com.bralevo.middle.analytics.appsflyer.AppsFlyerConversionData
import com.bralevo.middle.analytics.appsflyer.AppsFlyerTracker
import com.bralevo.middle.analytics.appsflyer.ConversionListenerFactory
import com.bralevo.middle.model.sdk.SdkInfo
import com.bralevo.unified.commons.UrlType
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppsFlyerTrackerTest {
    private val application = RuntimeEnvironment.getApplication()
    private val sdkInfo = Gson().fromJson(
        """{"name":"AppsFlyer","key":"releaseKey","playstoreKey":"storeKey","development":{"key":"devKey"}}""",
        SdkInfo::class.java)

    /**
     * Conversion data is held statically, so each test clears it to keep the next test from
     * inheriting it.
     */
    @After
    fun tearDown() = AppsFlyerConversionData.setConversionData(null)

    @Test
    fun startsTagsTheRegistrationUrlAndSetsTheCustomer() {
        val middleLayer = MiddleLayer(application)
        val tracker = AppsFlyerTracker(middleLayer, sdkInfo)
        tracker.init(application)

        ConversionListenerFactory.getAppsFlyerConversionListener(application, tracker, middleLayer)
            .onConversionDataSuccess(mutableMapOf<String, Any?>("media_source" to "partner", "campaign" to "spring", "af_sub1" to null))
        // The type id is uppercased here and the URL is still tagged, so the match ignores case.
        // "campaign=old" is replaced, "lang" is kept, and the null af_sub1 adds no parameter.
        val url = Uri.parse(tracker.replaceUrlParameters(UrlType.REGISTRATION.id().uppercase(), "https://reg.test/signup?campaign=old&lang=en"))
        assertEquals("partner", url.getQueryParameter("media_source"))
        assertEquals("spring", url.getQueryParameter("campaign"))
        assertEquals("en", url.getQueryParameter("lang"))
        assertEquals(null, url.getQueryParameter("af_sub1"))
        // Other URLs are left alone.
        assertEquals("https://x.test/?a=1", tracker.replaceUrlParameters(UrlType.DEPOSIT.id(), "https://x.test/?a=1"))

        tracker.updateWithTrackerData(TrackerData.Builder().setCustomerId("player7").build())
        // The customer id ends up in the shared AppsFlyerProperties instance as APP_USER_ID.
        assertEquals("player7", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID))
    }
}

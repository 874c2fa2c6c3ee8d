package com.bralevo.unified.promotions

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.bralevo.middle.configmanager.ConfigJsonParser
import com.bralevo.middle.downloadmanager.DownloadManager
import com.bralevo.middle.model.config.LicenseeEnvironmentConfig
import com.bralevo.middle.lobby.model.promotions.PagePromotionInfo
import com.bralevo.middle.lobby.model.promotions.PromotionItem
import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.middle.model.config.promotions.PromotionViewType
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.R
import com.bralevo.unified.commons.menu.Action
import com.bralevo.unified.commons.menu.ActionData
import com.bralevo.unified.commons.model.OrderedJSONObject
import com.bralevo.unified.splashscreen.SplashScreenActivity
import com.bralevo.unified.splashscreen.SplashScreenActivityTest
import com.bralevo.unified.utils.Utils
import com.bralevo.unified.view.ProgressViewWithAnimation
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PromotionViewTest {

    @Test
    fun anAppPromotionShowsItsDownloadAndReportsTheDownloadedAppAsABannerClick() {
        Robolectric.buildActivity(SplashScreenActivity::class.java, SplashScreenActivityTest.bundledConfigs()).setup()
        val server = MockWebServer()
        // 8192 zero bytes; the saved file's length is checked against this at the end.
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(8192))))
        server.start()
        // The promotion's URL starts with "/": it is taken on the licensee's services domain.
        (RuntimeEnvironment.getApplication() as LobbyApplication).middleLayer.repository.configs.licenseeEnvironmentConfig =
                ConfigJsonParser().fromJson("{\"servicesUrl\":\"${server.url("/")}\"}", LicenseeEnvironmentConfig::class.java)
        // A plain Activity is enough to host the view.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val style = Style().apply {
            content = OrderedJSONObject<Style>().apply {
                put("label:more_info", Style())
                put("separator:separator_", Style().apply { backgroundColor = "#ff0000" })
            }
        }
        val item = PromotionItem("p1", "Promo", "Desc", "", Action.OpenApp,
                ActionData(appPackageName = "com.example.promoted", url = "/app.apk"), null, null)
        val clicks = ArrayList<String>()
        val view = PromotionView.newInstance(activity, FrameLayout(activity))
        view.setCallback(object : PromotionsCallback {
            override fun onBannerClicked(pagePromotionInfo: PagePromotionInfo) {
                clicks += "banner"
            }

            override fun onMoreInfoClicked(view: View, pagePromotionInfo: PagePromotionInfo) {
                clicks += "more"
            }
        })

        // With MoreInfoType and this style the more-info button and divider show and the
        // description area is hidden.
        view.update(PagePromotionInfo(item, style, PromotionViewType.MoreInfoType))

        assertEquals("Promo", view.findViewById<TextView>(R.id.promotion_name).text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.more_info_btn).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.description_area).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.description_divider).visibility)
        // The icon reports a banner click, the more-info button a more-info click, in that order.
        view.findViewById<View>(R.id.view_promotion_icon).performClick()
        view.findViewById<View>(R.id.more_info_btn).performClick()
        assertEquals(listOf("banner", "more"), clicks)
        // A view bound to the app promotion and then to another one follows the app's download no more.
        val rebound = PromotionView.newInstance(activity, FrameLayout(activity))
        val reboundClicks = ArrayList<String>()
        rebound.setCallback(object : PromotionsCallback {
            override fun onBannerClicked(pagePromotionInfo: PagePromotionInfo) {
                reboundClicks += pagePromotionInfo.promotionItem.id
            }

            override fun onMoreInfoClicked(view: View, pagePromotionInfo: PagePromotionInfo) {}
        })
        // Bound first to the app promotion, then to "p2", so it must drop the app's download.
        rebound.update(PagePromotionInfo(item, style, PromotionViewType.MoreInfoType))
        rebound.update(PagePromotionInfo(PromotionItem("p2", "Other", "Desc", "", Action.OpenUrl, ActionData(url = "/p2"), null, null),
                style, PromotionViewType.MoreInfoType))

        // The download is started directly with the same item the view follows, not through a
        // click.
        DownloadManager.get().download(Utils.getDownloadItemForPromotions(activity, item))
        // The download runs off the main thread; the main looper is idled so posted updates reach
        // the view, waiting at most 10 s for a third click.
        val deadline = System.currentTimeMillis() + 10000
        while (clicks.size < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        // A finished download is reported as one more banner click on the first view only.
        assertEquals(listOf("banner", "more", "banner"), clicks)
        val progress = view.findViewById<ProgressViewWithAnimation>(R.id.view_game_progress)
        // The progress ends at 100 and is then hidden.
        assertEquals(100, progress.progress)
        assertEquals(View.GONE, progress.visibility)
        assertEquals(8192L, Utils.getDownloadItemForPromotions(activity, item).file.length())
        // The rebound view received no click from the finished download.
        assertEquals(emptyList<String>(), reboundClicks)
        server.shutdown()
    }
}

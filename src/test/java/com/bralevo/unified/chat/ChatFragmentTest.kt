package com.bralevo.unified.chat

import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.bralevo.middle.waitingmessages.StandInServices
import com.google.gson.JsonObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatFragmentTest {

    @Test
    fun theChatShowsThePageThatTheBrandsChatIdNamesInTheUrlList() {
        // The brand's "chat" entry names a key of the URL list, not a URL. The page shown is the
        // one that key maps to, which is added on the next line.
        val services = StandInServices { add("uRLsConfig", JsonObject().apply { addProperty("chat", "support_chat") }) }
        services.pas.urls["support_chat"] = services.pas.baseUrl + "/pages/chat"
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        val chat = ChatFragment.newInstance()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, chat).commitNow()

        // The test waits for the WebView's URL instead of reading it once, because the URL is set
        // some time after the commit.
        services.idleUntil("the chat page") { (chat.requireView() as WebView).url == services.pas.baseUrl + "/pages/chat" }
        services.close()
    }
}

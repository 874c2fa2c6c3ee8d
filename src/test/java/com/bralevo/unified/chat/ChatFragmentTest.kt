package com.bralevo.unified.chat

import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.bralevo.middle.model.config.Configs
import com.bralevo.unified.LobbyApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatFragmentTest {

    @Test
    fun theChatShowsTheBrandsChatPage() {
        val configs = Configs()
        configs.uRLsConfig["chat"] = "http://127.0.0.1:8701/chat"
        (RuntimeEnvironment.getApplication() as LobbyApplication).middleLayer.repository.configs = configs
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        val chat = ChatFragment.newInstance()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, chat).commitNow()

        assertEquals("http://127.0.0.1:8701/chat", (chat.requireView() as WebView).url)
    }
}

package com.bralevo.unified.html.platform

import android.os.Looper
import com.bralevo.unified.commons.GamesLobbyInterface
import com.bralevo.unified.html.platform.mapper.MessageMapper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import rx.schedulers.Schedulers

@RunWith(RobolectricTestRunner::class)
class ClientPlatformTest {
    /** Writes down each call a decoded message makes. */
    private class Calls : ClientPlatform {
        val made = mutableListOf<String>()
        override fun showMultipleGamesWheel(isAutoplayStart: Boolean) { made += "wheel $isAutoplayStart" }
        override fun onGameReadyTakeMessage() { made += "readyTake" }
        override fun showPage(pageType: String?) { made += "page $pageType" }
        override fun setLocalStorageValue(key: String, value: String) { made += "set $key=$value" }
        override fun onGetAllLocalStorageValuesRequest(frameName: String) { made += "getAll $frameName" }
        override fun onGameReady() { made += "ready" }
        override fun onPlayForReal() { made += "real" }
        override fun onGameLogOut() { made += "logout" }
        override fun onLaunchGame(game: String?) { made += "launch $game" }
        override fun onGamePromptReload() { made += "reload" }
        override fun showGameLoadingProgress(percent: Int) { made += "progress $percent" }
        override fun saveWindowId(windowId: String) { made += "window $windowId" }
        override fun onGameBusy(isBusy: Boolean) { made += "busy $isBusy" }
    }

    @Test
    fun pageMessageRunsItsPlatformCall() {
        // With the immediate scheduler, decoding runs on the test thread. The idle then runs
        // anything posted to the main looper.
        val handler = ClientPlatformMessageHandler().apply { scheduler = Schedulers.immediate() }
        val calls = Calls()
        handler.handleMessage("{\"ID\":\"0301\",\"progress\":\"45\"}").subscribe { it!!.execute(calls) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("progress 45"), calls.made)
    }

    @Test
    fun eachRegisteredIdDecodesToItsMessage() {
        val mapper = MessageMapper()
        val calls = Calls()
        // Messages and expected calls match one to one in order. For example, 0302 with started
        // true gives "wheel true".
        listOf(
            "{\"ID\":\"0060\"}", "{\"ID\":\"0303\",\"busy\":true}", "{\"ID\":\"0030\",\"pageType\":\"cashier\"}",
            "{\"ID\":\"0037\",\"game\":\"roulette\"}", "{\"ID\":\"0302\",\"started\":true}",
            "{\"ID\":\"0203\",\"key\":\"k\",\"value\":\"v\"}", "{\"ID\":\"0201\",\"frameName\":\"f\"}",
            "{\"ID\":\"0304\",\"windowId\":\"w1\"}", "{\"ID\":\"0064\"}", "{\"ID\":\"0010\"}", "{\"ID\":\"0041\"}", "{\"ID\":\"0070\"}"
        ).forEach { mapper.map(it)!!.execute(calls) }
        assertEquals(listOf("ready", "busy true", "page cashier", "launch roulette", "wheel true", "set k=v", "getAll f",
            "window w1", "readyTake", "real", "logout", "reload"), calls.made)
    }

    @Test
    fun unknownIdBrokenJsonAndBadProgressGiveNothing() {
        val mapper = MessageMapper()
        // An unknown ID, truncated JSON and a message with no ID all map to null.
        assertNull(mapper.map("{\"ID\":\"9999\"}"))
        assertNull(mapper.map("{\"ID\":"))
        assertNull(mapper.map("{\"progress\":\"1\"}"))
        val calls = Calls()
        // A non-numeric progress still maps to a message, but executing it makes no call.
        mapper.map("{\"ID\":\"0301\",\"progress\":\"abc\"}")!!.execute(calls)
        assertEquals(emptyList<String>(), calls.made)
    }

    @Test
    fun repliesToThePage() {
        val handler = ClientPlatformMessageHandler()
        val login = JSONObject(handler.getLoginResponseMessage("ann", "tok"))
        assertEquals(listOf("0011", "ann", "tok"), listOf(login.getString("ID"), login.getString("userName"), login.getString("tempToken")))
        // The proxy answers only isSoundEnabled. Every other method returns null, which would
        // throw for one returning a primitive.
        val lobby = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GamesLobbyInterface::class.java)) { _, method, _ ->
            if (method.name == "isSoundEnabled") true else null
        } as GamesLobbyInterface
        val sound = JSONObject(handler.getSoundEnablingMessage(lobby))
        assertEquals("0401", sound.getString("ID"))
        assertEquals(true, sound.getBoolean("soundEnabled"))
        val change = JSONObject(handler.getSoundChangeNotificationMessage(false))
        assertEquals("0402", change.getString("ID"))
        assertEquals(false, change.getBoolean("enabled"))
        val storage = JSONObject(handler.getAllLocalStorageValuesResponse("frame1", "{\"a\":\"1\"}"))
        assertEquals("0202", storage.getString("ID"))
        // The frame name becomes a key with the value "platform". The data arrives as a parsed
        // object, not as a string.
        assertEquals("platform", storage.getString("frame1"))
        assertEquals("1", storage.getJSONObject("data").getString("a"))
    }
}

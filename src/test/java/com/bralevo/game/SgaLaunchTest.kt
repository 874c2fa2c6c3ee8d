package com.bralevo.game

import android.app.Activity
import android.content.Intent
import com.bralevo.game.web.Html5GameWrapper
import com.bralevo.game.web.SGAGameWrapper
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.multiple.MultipleGamesPlatform
import com.bralevo.unified.multiple.StartGameResultAction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SgaLaunchTest {

    @Test
    fun anSgaGameWithoutItsUrlFromTheListOpensItsOwnUrlInTheBrowser() {
        // getUrl fails, so the launch has no URL from the list and falls back to the game's own
        // gameURL.
        MultipleGamesPlatform.init(testLobby(mapOf("getUrl" to { _ -> rx.Single.error<String>(IllegalStateException("no URL list")) })))
        val activity = Robolectric.setupActivity(Activity::class.java)
        // The launch fills [mode] and [redirect]: "real" for real mode, and the app's redirect
        // URL.
        val game = LobbyGameInfo("sgaslots", "SGA slots", 5).apply { gameURL = "http://127.0.0.1:1/sga?mode=[mode]&back=[redirect]" }

        // LaunchGameParams' second argument is real mode, which gives mode=real in the URL below.
        StartGameResultAction(activity, game.id, 5, true, LaunchGameParams(game.id, true).apply { gameInfo = game }).call(false)

        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://127.0.0.1:1/sga?mode=real&back=http://app.example/redirect", browser.dataString)
    }

    @Test
    fun theDownloadedGamesGivenToAWebGameWrapperAreReported() {
        val downloaded = io.reactivex.Single.just(listOf("sgaslots"))
        // Both web wrappers hand back the Single they were given, here the one-item list.
        assertEquals(listOf("sgaslots"), SGAGameWrapper().apply { setObserveDownloadedGames(downloaded) }.getObserveDownloadedGames().blockingGet())
        assertEquals(listOf("sgaslots"), Html5GameWrapper().apply { setObserveDownloadedGames(downloaded) }.getObserveDownloadedGames().blockingGet())
    }
}

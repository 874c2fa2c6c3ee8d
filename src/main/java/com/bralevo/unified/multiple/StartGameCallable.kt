package com.bralevo.unified.multiple

import android.app.Activity
import com.bralevo.gameplatform.NCGamePlatform
import com.bralevo.gameplatform.PlatformGameInfo
import com.bralevo.unified.commons.model.GameEngine
import java.util.concurrent.Callable

/**
 * Tells whether a game's code is ABSENT: true when a native game's core class can't be loaded.
 * Web engines (3 HTML5, 4 live, 5 SGA) have no code on the device, so they are never absent.
 */
internal class StartGameCallable(
    private val gameCode: String,
    private val gameName: String?,
    private val engineType: Int,
    private val activity: Activity
) : Callable<Boolean> {

    override fun call(): Boolean = when (engineType) {
        // Only these three are skipped, so an engine type added to GameEngine later falls to the
        // else branch and gets a core-class check.
        GameEngine.HTML5, GameEngine.LIVE, GameEngine.SGA -> false
        else -> !MultipleGamesPlatform.isGameClassAvailable(
            PlatformGameInfo(gameCode, NCGamePlatform.get().getCoreClass(gameCode)), activity
        )
    }
}

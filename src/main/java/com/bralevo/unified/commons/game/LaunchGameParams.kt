package com.bralevo.unified.commons.game

import android.os.Bundle
import com.bralevo.unified.commons.model.LobbyGameInfo

/**
 * What a game launch needs: the game, the mode, the checks to skip, the start options of its
 * screen and the analytics values of where it was launched from. The launcher fills gameInfo
 * before the game starts.
 */
class LaunchGameParams @JvmOverloads constructor(
    val gameId: String,
    isReal: Boolean = false,
    val skipBrokenGameCheck: Boolean = false,
    val skipKriseCheck: Boolean = false,
    val analyticsParams: Map<String, String>? = null,
    val eventPlaceholders: Map<String, String>? = null
) {
    /**
     * Starts as isReal but stays mutable, so the mode can still change before the launch.
     */
    var isRealMode: Boolean = isReal
    var gameInfo: LobbyGameInfo? = null
    var options: Bundle? = null
    private var htmlGameLaunch = false

    /**
     * Marks a launch asked for by an HTML game page (a link to another game).
     */
    fun setHtmlGameLaunch(htmlGameLaunch: Boolean) {
        this.htmlGameLaunch = htmlGameLaunch
    }

    fun isHtmlGameLaunch(): Boolean = htmlGameLaunch
}

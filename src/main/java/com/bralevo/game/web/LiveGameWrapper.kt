/*
 * Connects live games to GameWrapper in the same shape as the HTML5 wrapper. It differs in that
 * demo mode is unsupported, the downloaded-games stream is always empty and analytics use live
 * event names. Download info is a synthetic, always-available entry, and all download, asset and
 * cleanup hooks do nothing or return empty results. startGame tracks an event before handing off
 * to MultipleGamesPlatform.
 */
package com.bralevo.game.web

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.bralevo.game.GameWrapper
import com.bralevo.game.download.GameDownloadInfo
import com.bralevo.game.download.GameDownloadInfoProvider
import com.bralevo.game.download.GameState
import com.bralevo.unified.commons.analytics.Events
import com.bralevo.unified.commons.analytics.SimpleTracker
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.model.GameEngine
import com.bralevo.unified.commons.model.GameInfo
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.multiple.MultipleGamesPlatform
import io.reactivex.Single
import java.io.File

class LiveGameWrapper: GameWrapper {
    override val engineType: Int = GameEngine.LIVE

    override val gameType: String = "live"

    override val isSupportGameUpdates = false

    /**
     * Demo mode is reported as unsupported, yet trackGameStartEvent still sends a play_for_fun
     * event whenever isRealMode is false.
     */
    override val isDemoModeSupported: Boolean = false

    override fun isQuickSwitchSupported(): Boolean = false
    override fun isGameSupported(gameInfo: GameInfo): Boolean = true

    /**
     * Returns a new empty-list Single on each call, and there is no setter to replace it.
     */
    override fun getObserveDownloadedGames(): Single<List<String>> = Single.just(arrayListOf())

    override fun createDownloadInfo(gameInfo: GameInfo): GameDownloadInfo {
        // The download info still uses the "html" key with the
        // game id as its only file.
        return GameDownloadInfoProvider.createGameDownloadInfo(gameInfo.id, engineType, object : GameDownloadInfoProvider.DownloadInfoFiller() {
            override fun fillImpl(gameDownloadInfo: GameDownloadInfo, installedPackageList: List<String>) {
                // The version is left empty and isAvailable is set to true for every game id.
                gameDownloadInfo.actualVersion = ""
                gameDownloadInfo.downloadFiles = hashMapOf<String, List<String>>().also {
                    it["html"] = listOf(gameDownloadInfo.id)
                }
                gameDownloadInfo.isAvailable = true
            }
        })
    }

    override fun prepareForDownloading(gameInfo: GameInfo, installedPackageList: List<String>) {
    }

    /**
     * Nothing is downloaded, so every state leads straight to Installed.
     */
    override fun onGameUpdateDownloaded(gameInfo: GameInfo, installedPackageList: List<String>): GameState {
        return GameState.Installed
    }

    override fun getDownloadedGameDirectory(gameInfo: GameInfo): File? = null

    override fun hasNotCopiedFromAssetsGames(context: Context): Boolean = false
    override fun copyGamesFromAssets(context: Context): Map<String, List<File>> = hashMapOf()

    override fun hasGamesFromPreviousBuilds(): Boolean = false
    override fun removeGamesFromPreviousBuilds(): List<String> = arrayListOf()

    /**
     * The cast requires lobby.analytics to be a SimpleTracker. Because tracking happens before
     * launch, a failed cast stops the game from starting.
     */
    override fun startGame(activity: Activity, launchGameParams: LaunchGameParams) {
        (MultipleGamesPlatform.lobby.analytics as SimpleTracker).trackGameStartEvent(launchGameParams.gameInfo, launchGameParams.isRealMode)
        MultipleGamesPlatform.startGame(activity, launchGameParams)
    }

    private fun SimpleTracker.trackGameStartEvent(gameInfo: LobbyGameInfo?, isRealMode: Boolean) {
        if (gameInfo == null) {
            return
        }
        // Example: with isRealMode false, this sends game_start_live_play_for_fun with the game's
        // name and id. A null gameInfo skips only the tracking, not the launch.
        val eventName = if (isRealMode) "game_start_live_play_for_real" else "game_start_live_play_for_fun"
        sendEvent(Events.gameEvent(eventName, gameInfo.name, gameInfo.id))
    }

    override fun createLoadingIconUri(context: Context, gameInfo: GameInfo): Uri? = null

    override fun gameCanBeRemoved(): Boolean = false
}

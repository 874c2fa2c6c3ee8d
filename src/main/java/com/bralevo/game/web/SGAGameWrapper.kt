/*
 * Adapts the SGA engine to the GameWrapper contract. Launching passes through a tracking hook and
 * then hands the parameters to MultipleGamesPlatform. Download descriptions come from
 * GameDownloadInfoProvider with an SGA-specific filler. Most other contract methods return fixed
 * answers: every game is supported, no game directory is reported, nothing is copied from assets
 * and nothing can be removed. The only mutable state is the downloaded-games source, which callers
 * replace through the setter.
 */
package com.bralevo.game.web

import android.app.Activity
import android.content.Context
import android.net.Uri

import com.bralevo.game.GameWrapper
import com.bralevo.game.download.GameDownloadInfo
import com.bralevo.game.download.GameDownloadInfoProvider
import com.bralevo.game.download.GameState
import com.bralevo.unified.commons.analytics.SimpleTracker
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.model.GameEngine
import com.bralevo.unified.commons.model.GameInfo
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.multiple.MultipleGamesPlatform

import io.reactivex.Single

import java.io.File

class SGAGameWrapper : GameWrapper {

    /**
     * Fixed capability flags, exposed only through the overrides below.
     */
    private val demoModeSupported = true
    private val supportGameUpdates = false
    private val quickSwitchSupported = false
    override val gameType = "sga"
    override val engineType = GameEngine.SGA

    /**
     * The setter replaces this reference outright, with no merge with the previous source.
     */
    private var downloadedGamesSource = Single.just<List<String>>(arrayListOf())

    override val isDemoModeSupported: Boolean
        get() = demoModeSupported

    override val isSupportGameUpdates: Boolean
        get() = supportGameUpdates

    override fun isQuickSwitchSupported(): Boolean {
        return quickSwitchSupported
    }

    fun setObserveDownloadedGames(observeDownloadedGames: Single<List<String>>) {
        downloadedGamesSource = observeDownloadedGames
    }

    // Reports the source passed to the setter, an empty list until it is called.
    override fun getObserveDownloadedGames(): Single<List<String>> {
        return downloadedGamesSource
    }

    override fun startGame(activity: Activity, launchGameParams: LaunchGameParams) {
        // Lobby analytics must be a SimpleTracker, otherwise the cast throws ClassCastException
        // and MultipleGamesPlatform.startGame is never reached.
        trackGameStartEvent(MultipleGamesPlatform.lobby.analytics as SimpleTracker, launchGameParams.gameInfo, launchGameParams.isRealMode)
        MultipleGamesPlatform.startGame(activity, launchGameParams)
    }

    /**
     * Accepts every GameInfo without inspecting it.
     */
    override fun isGameSupported(gameInfo: GameInfo): Boolean {
        return true
    }

    override fun createDownloadInfo(gameInfo: GameInfo): GameDownloadInfo {
        // Download info is keyed by the game id; the engine type and the filler object select how this
        // engine's download is described.
        return GameDownloadInfoProvider.createGameDownloadInfo(gameInfo.id, engineType, SgaDownloadInfoFiller())
    }

    override fun prepareForDownloading(gameInfo: GameInfo, installedPackageList: List<String>) {}

    /**
     * Reports the game as installed at once, since prepareForDownloading does no work for this
     * engine.
     */
    override fun onGameUpdateDownloaded(gameInfo: GameInfo, installedPackageList: List<String>) = GameState.Installed

    override fun removeGamesFromPreviousBuilds(): List<String> = arrayListOf()

    override fun hasGamesFromPreviousBuilds(): Boolean {
        return false
    }

    override fun gameCanBeRemoved(): Boolean {
        return false
    }

    /**
     * Null means no local directory is reported for this engine, so callers must handle the absent
     * case.
     */
    override fun getDownloadedGameDirectory(gameInfo: GameInfo): File? {
        return null
    }

    override fun hasNotCopiedFromAssetsGames(context: Context): Boolean {
        return false
    }

    /**
     * Returns an empty map, in line with hasNotCopiedFromAssetsGames always reporting false.
     */
    override fun copyGamesFromAssets(context: Context): Map<String, List<File>> {
        return HashMap()
    }

    override fun createLoadingIconUri(context: Context, gameInfo: GameInfo): Uri? {
        return null
    }

    private fun trackGameStartEvent(tracker: SimpleTracker, gameInfo: LobbyGameInfo?, isRealMode: Boolean) {
    }
}

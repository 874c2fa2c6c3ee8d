/*
 * Plugs HTML5 games into GameWrapper with no local installation. Download info is a synthetic,
 * always-available single entry, and every download and update hook either does nothing or reports
 * Installed. There are no directories, assets or previous builds to handle. Launching first sends
 * an analytics event and then hands off to MultipleGamesPlatform. The downloaded-games stream is
 * supplied from outside through a setter.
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

class Html5GameWrapper: GameWrapper {
    /**
     * Starts as a Single that emits an empty list. Each call to setObserveDownloadedGames replaces
     * it, so the last call wins.
     */
    private var observeDownloadedGames: Single<List<String>> = Single.just(arrayListOf())
    
    override val engineType: Int = GameEngine.HTML5

    override val gameType: String = "html"

    override val isSupportGameUpdates = false

    override val isDemoModeSupported: Boolean = true

    fun setObserveDownloadedGames(observeDownloadedGames: Single<List<String>>) {
        this.observeDownloadedGames = observeDownloadedGames
    }

    /**
     * Returns what was passed to setObserveDownloadedGames, an empty list until it is called.
     */
    override fun getObserveDownloadedGames(): Single<List<String>> = observeDownloadedGames

    /**
     * The info is always available, has an empty version, and
     * holds a single "html" entry with the game id.
     */
    override fun createDownloadInfo(gameInfo: GameInfo): GameDownloadInfo {
        return GameDownloadInfoProvider.createGameDownloadInfo(gameInfo.id, engineType, object : GameDownloadInfoProvider.DownloadInfoFiller() {
            override fun fillImpl(gameDownloadInfo: GameDownloadInfo, installedPackageList: List<String>) {
                gameDownloadInfo.actualVersion = ""
                gameDownloadInfo.downloadFiles = hashMapOf<String, List<String>>().also {
                    it["html"] = listOf(gameDownloadInfo.id)
                }
                gameDownloadInfo.isAvailable = true
            }
        })
    }

    override fun isQuickSwitchSupported(): Boolean = false
    override fun isGameSupported(gameInfo: GameInfo): Boolean = true

    /**
     * There is nothing to fetch, so no filling happens in any state.
     */
    override fun prepareForDownloading(gameInfo: GameInfo, installedPackageList: List<String>) {

    }

    /**
     * No files are ever downloaded, so every state leads straight to Installed.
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
     * Tracking runs before launch. The cast requires lobby.analytics to be a SimpleTracker;
     * otherwise a ClassCastException is thrown and the game never starts.
     */
    override fun startGame(activity: Activity, launchGameParams: LaunchGameParams) {
        (MultipleGamesPlatform.lobby.analytics as SimpleTracker).trackGameStartEvent(launchGameParams.gameInfo, launchGameParams.isRealMode)
        MultipleGamesPlatform.startGame(activity, launchGameParams)
    }

    /**
     * Example: with isRealMode true, this sends game_start_html5_play_for_real with the game's
     * name and id. A null gameInfo sends nothing, but startGame still launches the game.
     */
    private fun SimpleTracker.trackGameStartEvent(gameInfo: LobbyGameInfo?, isRealMode: Boolean) {
        if (gameInfo == null) {
            return
        }
        val eventName = if (isRealMode) "game_start_html5_play_for_real" else "game_start_html5_play_for_fun"
        sendEvent(Events.gameEvent(eventName, gameInfo.name, gameInfo.id))
    }

    override fun createLoadingIconUri(context: Context, gameInfo: GameInfo): Uri? = null

    /**
     * Returns false, consistent with getDownloadedGameDirectory returning null for these games.
     */
    override fun gameCanBeRemoved(): Boolean = false
}

/*
 * Declares the contract each game engine implements, so shared code can launch, download, update,
 * seed from assets and clean up games without knowing the engine. Downloads go through three
 * methods: createDownloadInfo describes what to fetch, prepareForDownloading fills that info
 * according to its state, and onGameUpdateDownloaded returns the next GameState once the files
 * arrive.
 */
package com.bralevo.game

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.bralevo.game.download.GameDownloadInfo
import com.bralevo.game.download.GameState
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.model.GameEngine
import com.bralevo.unified.commons.model.GameInfo
import io.reactivex.Single
import java.io.File

interface GameWrapper {
    /**
     * The annotation on the getter limits engineType to the GameEngine.Type constants.
     */
    @get:GameEngine.Type
    val engineType: Int

    val gameType: String

    val isSupportGameUpdates: Boolean

    val isDemoModeSupported: Boolean

    fun isQuickSwitchSupported(): Boolean

    fun isGameSupported(gameInfo: GameInfo): Boolean

    fun startGame(activity: Activity, launchGameParams: LaunchGameParams)
    fun createDownloadInfo(gameInfo: GameInfo): GameDownloadInfo
    fun prepareForDownloading(gameInfo: GameInfo, installedPackageList: List<String>)
    fun onGameUpdateDownloaded(gameInfo: GameInfo, installedPackageList: List<String>): GameState

    fun getDownloadedGameDirectory(gameInfo: GameInfo): File?

    fun hasNotCopiedFromAssetsGames(context: Context): Boolean
    fun copyGamesFromAssets(context: Context): Map<String, List<File>>

    fun hasGamesFromPreviousBuilds(): Boolean
    fun removeGamesFromPreviousBuilds(): List<String>

    fun getObserveDownloadedGames(): Single<List<String>>

    fun createLoadingIconUri(context: Context, gameInfo: GameInfo): Uri?

    fun gameCanBeRemoved(): Boolean
}

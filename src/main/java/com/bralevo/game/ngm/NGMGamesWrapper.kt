/*
 * Adapts the NCGamePlatform engine to GameWrapper. Asset copying, old-build cleanup, game
 * directories and the downloaded-games list go to the platform singleton, and launching goes
 * through MultipleGamesPlatform. Downloads run as a small state machine: prepareForDownloading
 * reads the state from a freshly created download info and picks one of three fillers, and
 * onGameUpdateDownloaded uses that same state to choose the next step. A CheckingUpdate download
 * fetches check files without zip support. prepareForUpdate then decides between WaitingForUpdate
 * and finishing the install, and update files are chosen against the installed package list.
 */
package com.bralevo.game.ngm

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.bralevo.game.GameWrapper
import com.bralevo.game.download.GameDownloadInfo
import com.bralevo.game.download.GameDownloadInfoProvider
import com.bralevo.game.download.GameState
import com.bralevo.gameplatform.NCGamePlatform
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.model.GameEngine
import com.bralevo.unified.commons.model.GameInfo
import com.bralevo.unified.commons.utils.rx.RxBridge
import com.bralevo.unified.multiple.MultipleGamesPlatform
import com.bralevo.unified.utils.Logger
import io.reactivex.Single
import java.io.File
import java.io.IOException

class NGMGamesWrapper: GameWrapper {
    override val engineType: Int = GameEngine.NGM
    override val gameType: String = "ngm"

    override val isSupportGameUpdates: Boolean = true

    override val isDemoModeSupported = true
    override fun isQuickSwitchSupported(): Boolean = true
    override fun isGameSupported(gameInfo: GameInfo): Boolean = true

    override fun getObserveDownloadedGames(): Single<List<String>> = RxBridge.create(NCGamePlatform.get().getDownloadedGames())
    override fun startGame(activity: Activity, launchGameParams: LaunchGameParams) {
        MultipleGamesPlatform.startGame(activity, launchGameParams)
    }

    override fun createDownloadInfo(gameInfo: GameInfo): GameDownloadInfo {
        // downloadFiller is passed as the default filler here. prepareForDownloading may then
        // refill the same info with the checking or updating filler, based on its state.
        return GameDownloadInfoProvider.createGameDownloadInfo(gameInfo.id, engineType, downloadFiller).apply {
            notRequiredFilesCanBeSkipped = true
        }
    }

    override fun prepareForDownloading(gameInfo: GameInfo, installedPackageList: List<String>) {
        val info = createDownloadInfo(gameInfo)
        Logger.d("UPDATE TAG","[prepareForDownloading] $info")
        // Only the updating filler receives installedPackageList. Any state not listed, such as
        // Installed or Failed, falls through to a full download.
        when (info.state) {
            GameState.CheckingUpdate -> checkingUpdateFiller.fill(info)
            GameState.WaitingForUpdate,
            GameState.Updating -> updatingFiller.fill(info, installedPackageList)
            else -> downloadFiller.fill(info)
        }
    }

    override fun onGameUpdateDownloaded(gameInfo: GameInfo, installedPackageList: List<String>): GameState {
        val info = createDownloadInfo(gameInfo)
        // Example: in CheckingUpdate, if prepareForUpdate returns one package the result is
        // WaitingForUpdate, and if it returns an empty result the update is finalized and the
        // result is Installed. WaitingForUpdate and Updating always finalize through the platform.
        // Every other state reports Installed without any platform call.
        return when (info.state) {
            GameState.CheckingUpdate -> onModuleFileDownloaded(gameInfo, installedPackageList)
            GameState.WaitingForUpdate, GameState.Updating -> {
                onUpdateFilesDownloaded(gameInfo)
                GameState.Installed
            }
            else -> GameState.Installed
        }
    }

    override fun getDownloadedGameDirectory(gameInfo: GameInfo): File? {
        return NCGamePlatform.get().getGameDestinationDirectory(gameInfo.id)
    }

    /**
     * A full download accepts zip archives, unlike the update-check download.
     */
    private fun fillForDownload(gameDownloadInfo: GameDownloadInfo) {
        gameDownloadInfo.downloadFiles = NCGamePlatform.get().createDownloadFilesMap(gameDownloadInfo.id)
        gameDownloadInfo.zipSupport = true
    }

    private fun fillForCheckingUpdate(gameDownloadInfo: GameDownloadInfo) {
        gameDownloadInfo.downloadFiles = NCGamePlatform.get().createCheckingUpdateFilesMap(gameDownloadInfo.id)
        gameDownloadInfo.zipSupport = false
    }

    /**
     * The update map depends on which packages are installed. An IOException marks the info Failed
     * instead of propagating, and downloadFiles keeps its previous value.
     */
    private fun fillForUpdate(gameDownloadInfo: GameDownloadInfo, installedPackageList: List<String>) {
        try {
            gameDownloadInfo.downloadFiles = NCGamePlatform.get().createUpdateFilesMap(gameDownloadInfo.id, installedPackageList)
            gameDownloadInfo.zipSupport = true
        } catch (e: IOException) {
            gameDownloadInfo.state = GameState.Failed
        }
    }

    /**
     * A non-empty result from prepareForUpdate means update files remain to be fetched, so the
     * game waits. An empty result means the check alone suffices and the update is finalized at
     * once. An IOException is printed and reported as Failed.
     */
    private fun onModuleFileDownloaded(gameInfo: GameInfo, installedPackageList: List<String>): GameState {
        return try {
            val hasUpdate = NCGamePlatform.get().prepareForUpdate(gameInfo.id, installedPackageList).isNotEmpty()
            if (hasUpdate) {
                GameState.WaitingForUpdate
            } else {
                onUpdateFilesDownloaded(gameInfo)
                GameState.Installed
            }
        } catch (e: IOException) {
            e.printStackTrace()
            GameState.Failed
        }
    }

    private fun onUpdateFilesDownloaded(gameInfo: GameInfo) {
        NCGamePlatform.get().onUpdateFilesDownloaded(gameInfo.id)
    }

    /**
     * Each of the three fillers routes fillImpl to one private fill method. They are created once
     * per wrapper and reused for every download info.
     */
    private val downloadFiller = object : GameDownloadInfoProvider.DownloadInfoFiller() {
        override fun fillImpl(gameDownloadInfo: GameDownloadInfo, installedPackageList: List<String>) {
            fillForDownload(gameDownloadInfo)
        }
    }

    private val checkingUpdateFiller = object : GameDownloadInfoProvider.DownloadInfoFiller() {
        override fun fillImpl(gameDownloadInfo: GameDownloadInfo, installedPackageList: List<String>) {
            fillForCheckingUpdate(gameDownloadInfo)
        }
    }
    private val updatingFiller = object : GameDownloadInfoProvider.DownloadInfoFiller() {
        override fun fillImpl(gameDownloadInfo: GameDownloadInfo, installedPackageList: List<String>) {
            fillForUpdate(gameDownloadInfo, installedPackageList)
        }
    }

    override fun hasNotCopiedFromAssetsGames(context: Context): Boolean {
        return NCGamePlatform.get().hasNotCopiedGames()
    }

    override fun copyGamesFromAssets(context: Context): Map<String, List<File>> {
        return NCGamePlatform.get().copyGamesFromAssets()
    }

    override fun hasGamesFromPreviousBuilds(): Boolean {
        return NCGamePlatform.get().hasGamesFromPreviousBuilds()
    }

    override fun removeGamesFromPreviousBuilds(): List<String> {
        return NCGamePlatform.get().removeGamesFromPreviousBuilds()
    }

    /**
     * This engine supplies no loading icon, so callers always receive null.
     */
    override fun createLoadingIconUri(context: Context, gameInfo: GameInfo): Uri? = null

    override fun gameCanBeRemoved(): Boolean = true

}

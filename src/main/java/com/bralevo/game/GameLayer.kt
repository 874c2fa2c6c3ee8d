package com.bralevo.game

import android.content.Context
import com.bralevo.game.download.GameDownloadInfoProvider
import com.bralevo.game.download.GameState
import com.bralevo.gameplatform.NCGamePlatform
import com.bralevo.middle.downloadmanager.DownloadItem
import com.bralevo.middle.downloadmanager.DownloadManager
import com.bralevo.middle.downloadmanager.DownloadService
import com.bralevo.unified.commons.model.GameInfo
import com.bralevo.unified.commons.model.LobbyGameInfo
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipInputStream

/**
 * The games' side of the lobby: a game's state on the device, and its download or update through
 * its engine's wrapper. Each step saves its state, has the wrapper fill the download info for it,
 * fetches the files the info lists into the game's directory and, once all are there, lets the
 * wrapper move the state on; an update check that finds outdated packages goes on to fetch them.
 * A failed step keeps its state (a download becomes Paused) so that it can be taken up again. The
 * flag of downloadGame and updateGame (the user asked for it again after an error) starts the same
 * step.
 */
class GameLayer {
    /** The games whose download or update failed. */
    val downloadErrors: PublishSubject<GameInfo> = PublishSubject.create()

    /**
     * The stored state of the game's download; a game never fetched counts as installed when its
     * engine has it on the device or needs no files (web games).
     */
    fun getGameState(game: LobbyGameInfo): GameState {
        val wrapper = GameWrapperFactory.getGameWrapper(game)
        val info = wrapper.createDownloadInfo(game)
        // States are kept only in memory, so Non just means nothing was fetched in this run. The
        // wrapper's own list or isAvailable then decides whether the game is already there.
        if (info.state == GameState.Non &&
                (info.isAvailable || wrapper.getObserveDownloadedGames().blockingGet().contains(game.id))) {
            return GameState.Installed
        }
        return info.state
    }

    /** Removes the games of earlier builds and installs the games shipped in the assets. */
    fun prepareGames(context: Context) {
        // For each engine, the old builds are removed before the shipped games are copied.
        for (wrapper in GameWrapperFactory.wrappers) {
            if (wrapper.hasGamesFromPreviousBuilds()) wrapper.removeGamesFromPreviousBuilds()
            if (wrapper.hasNotCopiedFromAssetsGames(context)) wrapper.copyGamesFromAssets(context)
        }
    }

    /**
     * Always a full download from Non, whatever state was stored before.
     */
    fun downloadGame(gameInfo: GameInfo, retry: Boolean) = fetch(gameInfo, GameState.Non)

    /**
     * A game not on the device is downloaded; an installed one whose engine has updates is checked
     * for one, unless the check already found the packages to fetch.
     */
    fun updateGame(gameInfo: GameInfo, retry: Boolean) {
        val wrapper = GameWrapperFactory.getGameWrapper(gameInfo)
        val state = wrapper.createDownloadInfo(gameInfo).state
        // The order matters. A game missing from the device is downloaded whole, even if an update
        // was pending. Packages already found outdated are fetched before any new check is made.
        fetch(gameInfo, when {
            !wrapper.getObserveDownloadedGames().blockingGet().contains(gameInfo.id) -> GameState.Non
            state == GameState.WaitingForUpdate -> state
            wrapper.isSupportGameUpdates -> GameState.CheckingUpdate
            else -> GameState.Updating
        })
    }

    /**
     * A game's texts ship inside its files, so an installed game has every translation and one
     * not installed has none.
     */
    fun hasTranslation(gameInfo: GameInfo, language: String): Single<Boolean> =
            Single.fromCallable { getGameState(gameInfo as? LobbyGameInfo ?: LobbyGameInfo(gameInfo.id, gameInfo.name, gameInfo.engineType)) == GameState.Installed }

    private fun fetch(gameInfo: GameInfo, state: GameState) {
        val wrapper = GameWrapperFactory.getGameWrapper(gameInfo)
        val directory = wrapper.getDownloadedGameDirectory(gameInfo)
        // Only engines with updates track installed packages; the others get an empty list.
        val packages = if (wrapper.isSupportGameUpdates) NCGamePlatform.get().getInstalledPackages(gameInfo.id) else emptyList()
        // Saved before the refill because the info takes its state from the provider, and the
        // wrapper lists the files of the step that state names.
        GameDownloadInfoProvider.saveState(gameInfo.id, state)
        wrapper.prepareForDownloading(gameInfo, packages)
        val info = wrapper.createDownloadInfo(gameInfo)
        // Zipped packages keep their archive's name until unpacked; a plain file is saved under its
        // package's name (an update check's "update.properties").
        val items = if (directory == null) emptyList() else info.downloadFiles.flatMap { (packageName, urls) ->
            urls.map { url -> DownloadItem(gameInfo.id + "/" + packageName + "/" + url, url,
                    File(directory, if (info.zipSupport) url.substringAfterLast('/') else packageName)) }
        }
        // Nothing to fetch, as for web games or a game with no directory: the wrapper moves the
        // state on at once.
        if (items.isEmpty()) {
            next(gameInfo, wrapper.onGameUpdateDownloaded(gameInfo, packages))
            return
        }
        val manager = DownloadManager.get()
        val listener = object : DownloadService.DownloadServiceListener {
            // Set once, when the step ends, so that completion or failure is handled a single time
            // even if callbacks repeat.
            private val done = AtomicBoolean()

            override fun onProgress(item: DownloadItem, downloadedSize: Long, totalSize: Long) {}

            override fun stateChanged(item: DownloadItem) {
                // The manager reports every item, so all of this step's items are checked, not
                // only the one that changed.
                if (items.all { manager.getItem(it).state == DownloadItem.State.Downloaded } && done.compareAndSet(false, true)) {
                    manager.removeListener(this)
                    // Packages come as zip archives, unpacked into the game's directory.
                    if (info.zipSupport) items.forEach { unzip(it.file, directory!!) }
                    // The wrapper picks the next state; WaitingForUpdate makes next fetch again.
                    next(gameInfo, wrapper.onGameUpdateDownloaded(gameInfo, packages))
                }
            }

            override fun onFailed(item: DownloadItem, exception: Exception) {
                // Failures of other games' items are ignored.
                if (item in items && done.compareAndSet(false, true)) {
                    manager.removeListener(this)
                    // A failed first download becomes Paused; a failed check or update keeps its
                    // state, so a retry runs the same step.
                    GameDownloadInfoProvider.saveState(gameInfo.id, if (state == GameState.Non) GameState.Paused else state)
                    downloadErrors.onNext(gameInfo)
                }
            }
        }
        manager.addListener(listener)
        items.forEach { manager.download(it) }
        // Files already fetched start nothing, so the step may be complete at once.
        listener.stateChanged(items.first())
    }

    private fun next(gameInfo: GameInfo, state: GameState) {
        GameDownloadInfoProvider.saveState(gameInfo.id, state)
        // Only a check that found outdated packages goes on; every other state ends the chain.
        if (state == GameState.WaitingForUpdate) fetch(gameInfo, state)
    }

    private fun unzip(zip: File, directory: File) {
        // Directory entries are skipped; the parent directories are made from each file's path.
        ZipInputStream(zip.inputStream()).use { input ->
            generateSequence { input.nextEntry }.filterNot { it.isDirectory }.forEach { entry ->
                File(directory, entry.name).apply { parentFile?.mkdirs() }.outputStream().use { input.copyTo(it) }
            }
        }
        // The archive is deleted once it is unpacked.
        zip.delete()
    }
}

package com.bralevo.game.download

import com.bralevo.unified.commons.model.GameEngine

/**
 * Keeps a game's download info, made on first use and filled by its engine's filler (a wrapper's
 * prepareForDownloading refills it for the step at hand), and each game's state as the download
 * steps move it on.
 */
object GameDownloadInfoProvider {
    /**
     * In memory only: every game starts at Non each time the process starts.
     */
    private val states = HashMap<String, GameState>()
    /**
     * Keyed by engine and id, so the same id under two engines gets two separate infos.
     */
    private val infos = HashMap<String, GameDownloadInfo>() // by engine type and game id

    @JvmStatic
    @Synchronized
    fun createGameDownloadInfo(id: String, @GameEngine.Type engineType: Int, filler: DownloadInfoFiller): GameDownloadInfo {
        // The filler runs only when the info is first made; later calls reuse it and refresh only
        // its state.
        val info = infos.getOrPut("$engineType/$id") { GameDownloadInfo(id, engineType).also { filler.fill(it) } }
        info.state = getState(id)
        return info
    }

    @JvmStatic
    @Synchronized
    fun getState(id: String): GameState = states[id] ?: GameState.Non

    @JvmStatic
    @Synchronized
    fun saveState(id: String, state: GameState) {
        states[id] = state
    }

    /**
     * Fills an info with the files of one download step; the installed packages are those already
     * on the device.
     */
    abstract class DownloadInfoFiller {
        /**
         * With no installed packages, as on first use.
         */
        fun fill(gameDownloadInfo: GameDownloadInfo) = fill(gameDownloadInfo, emptyList())

        fun fill(gameDownloadInfo: GameDownloadInfo, installedPackageList: List<String>) =
            fillImpl(gameDownloadInfo, installedPackageList)

        abstract fun fillImpl(gameDownloadInfo: GameDownloadInfo, installedPackageList: List<String>)
    }
}

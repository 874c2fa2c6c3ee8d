package com.bralevo.game.download

import com.bralevo.unified.commons.model.GameEngine

/**
 * Makes the download info of a game from its stored state, filled by its engine's filler; keeps
 * each game's state as the download steps move it on.
 */
object GameDownloadInfoProvider {
    private val states = HashMap<String, GameState>()

    @JvmStatic
    fun createGameDownloadInfo(id: String, @GameEngine.Type engineType: Int, filler: DownloadInfoFiller): GameDownloadInfo {
        val info = GameDownloadInfo(id, engineType)
        info.state = getState(id)
        filler.fill(info)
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
        fun fill(gameDownloadInfo: GameDownloadInfo) = fill(gameDownloadInfo, emptyList())

        fun fill(gameDownloadInfo: GameDownloadInfo, installedPackageList: List<String>) =
            fillImpl(gameDownloadInfo, installedPackageList)

        abstract fun fillImpl(gameDownloadInfo: GameDownloadInfo, installedPackageList: List<String>)
    }
}

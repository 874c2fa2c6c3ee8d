package com.bralevo.game.web

import com.bralevo.game.download.GameDownloadInfo
import com.bralevo.game.download.GameDownloadInfoProvider

/**
 * SGA games open in the browser: nothing is fetched, the info holds the game id alone and is
 * always available.
 */
class SgaDownloadInfoFiller : GameDownloadInfoProvider.DownloadInfoFiller() {
    override fun fillImpl(gameDownloadInfo: GameDownloadInfo, installedPackageList: List<String>) {
        gameDownloadInfo.actualVersion = ""
        gameDownloadInfo.downloadFiles = mapOf("sga" to listOf(gameDownloadInfo.id))
        // This makes getGameState report an SGA game as installed while no download step has been
        // saved for it.
        gameDownloadInfo.isAvailable = true
    }
}

package com.bralevo.game.download

import com.bralevo.unified.commons.model.GameEngine

/**
 * What fetching one game takes: its state, the files to fetch grouped by package, whether they
 * come zipped, and the version they make.
 */
class GameDownloadInfo(val id: String, @GameEngine.Type val engineType: Int) {
    /**
     * Overwritten with the provider's stored state each time the info is handed out.
     */
    var state: GameState = GameState.Non
    var notRequiredFilesCanBeSkipped = false
    var downloadFiles: Map<String, List<String>> = emptyMap()
    var zipSupport = false
    var actualVersion: String? = null
    /**
     * When true, getGameState treats a game that was never fetched as installed.
     */
    var isAvailable = false

    /**
     * The version the files describe.
     */
    val gameVersion: String?
        get() = actualVersion

    override fun toString(): String = "GameDownloadInfo($id, $engineType, $state, ${downloadFiles.keys})"
}

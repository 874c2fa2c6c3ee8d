package com.bralevo.middle.model.config

import com.google.gson.annotations.SerializedName

/**
 * The versions the brand's games are built for: the engine's, and optionally a game's own or that
 * of all games of one engine type (by its number).
 */
class GameVersionsConfig(
    @SerializedName("game_engine_version") private val gameEngineVersion: String? = null,
    @SerializedName("game_versions") private val gameVersions: Map<String, String>? = null,
    @SerializedName("engine_type_versions") private val engineTypeVersions: Map<String, String>? = null
) {
    /**
     * This is the engine version for all games. The overload below prefers a game's own entry over
     * its engine type's, and engine type 5 is looked up as "5".
     */
    fun getGameEngineVersion(): String? = gameEngineVersion

    /** The version the game should have; null when the config names none. */
    fun getGameEngineVersion(gameId: String?, engineType: Int): String? =
            gameVersions?.get(gameId) ?: engineTypeVersions?.get(engineType.toString())
}

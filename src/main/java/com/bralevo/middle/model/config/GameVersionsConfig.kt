package com.bralevo.middle.model.config

import com.google.gson.annotations.SerializedName

/**
 * The versions the brand's games are built for.
 */
class GameVersionsConfig(
    @SerializedName("game_engine_version") private val gameEngineVersion: String? = null
) {
    fun getGameEngineVersion(): String? = gameEngineVersion
}

package com.bralevo.middle.configmanager

import android.content.Context
import com.bralevo.middle.model.config.LoadPHP
import kotlinx.serialization.json.Json

/**
 * Reads the bundled config files: the list of brand and environment configs each CDN offers
 * (LIST_PATH, a LoadPHP) and the configs themselves, by their paths in the assets.
 */
class FileLoader(context: Context) {
    private val assets = context.applicationContext.assets

    /**
     * Throws if the list file is missing or doesn't decode as a LoadPHP.
     */
    fun loadConfigsList(): LoadPHP = Json.decodeFromString(LoadPHP.serializer(), read(LIST_PATH))

    /**
     * Reads the whole asset as text; "use" closes the stream even when reading fails.
     */
    fun read(path: String): String = assets.open(path).bufferedReader().use { it.readText() }

    companion object {
        const val LIST_PATH = "load.php"
    }
}

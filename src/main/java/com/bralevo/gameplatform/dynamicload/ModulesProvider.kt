package com.bralevo.gameplatform.dynamicload

import android.app.Activity
import android.content.Context
import com.bralevo.gameplatform.NCGamePlatform
import com.bralevo.nativeclient.utils.DexClassLoaderProvider
import java.io.File

/**
 * Loads the code of a native game module: the game's "<gameCode>.dex" in its directory, once. A
 * game without one runs from code built into the app.
 */
object ModulesProvider {
    /**
     * Holds every game code that has been asked for, including those without a dex, so the
     * directory is looked at only once for each code.
     */
    private val loaded = HashSet<String>()

    @JvmStatic
    @Synchronized
    fun loadModule(gameCode: String, activity: Activity) {
        if (gameCode in loaded) return
        val dex = NCGamePlatform.get().getGameDestinationDirectory(gameCode)?.let { File(it, "$gameCode.dex") }
        // If the game has no directory or no dex file, nothing is loaded.
        if (dex != null && dex.isFile) {
            DexClassLoaderProvider.getInstance().addDex(dex, activity.getDir("dex", Context.MODE_PRIVATE))
        }
        loaded.add(gameCode)
    }
}

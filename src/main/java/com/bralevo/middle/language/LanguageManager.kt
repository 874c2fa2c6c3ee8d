package com.bralevo.middle.language

import android.content.Context
import com.bralevo.middle.data.Repository

/**
 * The language the lobby speaks to its servers.
 */
class LanguageManager(private val repository: Repository) {
    /**
     * The device language when the licensee supports it, otherwise the licensee's default.
     */
    fun getLanguageForUrlTemplate(context: Context): String =
            repository.licenseeSettings.getLanguageForLocale(context).orEmpty()
}

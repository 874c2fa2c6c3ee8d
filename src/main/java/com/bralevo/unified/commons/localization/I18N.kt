package com.bralevo.unified.commons.localization

import android.content.Context
import org.json.JSONObject

/**
 * The lobby's texts by key, read from the key-to-text table in assets/i18n.json when the app
 * starts. A key without a text is shown as it is.
 */
object I18N {
    private const val TEXTS = "i18n.json"

    @Volatile
    private var texts: Map<String, String> = emptyMap()

    @JvmStatic
    fun init(context: Context) {
        // Throws if the asset is missing or is not JSON. getString turns values that are not
        // strings into text.
        val json = JSONObject(context.assets.open(TEXTS).bufferedReader().use { it.readText() })
        texts = json.keys().asSequence().associateWith { json.getString(it) }
    }

    /**
     * Before init every key is its own text. A null key gives "".
     */
    @JvmStatic
    operator fun get(key: String?): String = key?.let { texts[it] ?: it }.orEmpty()

    /**
     * The text of the key with its %s placeholders filled from args.
     */
    @JvmStatic
    fun getFormatted(key: String, vararg args: Any?): String = String.format(get(key), *args)
}

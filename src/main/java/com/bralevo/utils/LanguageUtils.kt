package com.bralevo.utils

import java.util.Locale

/**
 * Language codes as the brand configs write them: "en", "de", and "zh-cn" / "zh-tw" for Chinese.
 */
object LanguageUtils {
    private const val CHINESE = "zh"

    /**
     * Only the language is compared, so Chinese of any region or script matches.
     */
    fun isChineseLanguage(locale: Locale): Boolean = locale.language == CHINESE

    /**
     * Traditional Chinese (Hant script, or Taiwan, Hong Kong, Macau) gives "zh-tw", any other
     * Chinese "zh-cn".
     */
    fun getChineseLanguageCode(locale: Locale): String =
            if (locale.script == "Hant" || locale.country in listOf("TW", "HK", "MO")) "zh-tw" else "zh-cn"

    /**
     * Gives the bare language, so Chinese gives "zh"; getChineseLanguageCode splits it.
     */
    fun getLanguageCodeForLocale(locale: Locale): String = locale.language

    /**
     * The language this build fixes for its licensee; this build fixes none.
     */
    fun getLanguageForLicensee(): String? = null
}

package com.bralevo.unified.commons.webkit

import android.net.Uri

/**
 * One command a page sends as `htcmd://action/data?key=value&...`: the action, the optional data
 * after it and the query parameters, all as strings.
 */
class Htcmd(val action: String, val data: String?, val params: Map<String, String>) {

    /**
     * The cast is unchecked: every value is a string, so asking for any other T fails only where
     * the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String): T? = params[key] as T?

    override fun toString(): String = "Htcmd($action, $data, $params)"

    companion object {
        const val SCHEME = "htcmd"

        fun isHtcmd(url: String?): Boolean = url != null && url.startsWith("$SCHEME:", ignoreCase = true)

        /**
         * Parses an htcmd URL; parameter names found in [paramsMapping] are renamed to the name
         * it maps them to. Null for any other URL or one without an action.
         */
        @JvmStatic
        @JvmOverloads
        fun parse(url: String?, paramsMapping: Map<String, String>? = null): Htcmd? {
            if (!isHtcmd(url)) return null
            val uri = Uri.parse(url)
            val action = uri.authority
            if (action.isNullOrEmpty()) return null
            val data = uri.path?.removePrefix("/")?.takeIf { it.isNotEmpty() }
            val params = LinkedHashMap<String, String>()
            for (name in uri.queryParameterNames) {
                // For a name given twice the first value is kept. A mapped name that equals
                // another name overwrites that name's value.
                params[paramsMapping?.get(name) ?: name] = uri.getQueryParameter(name) ?: ""
            }
            return Htcmd(action, data, params)
        }
    }
}

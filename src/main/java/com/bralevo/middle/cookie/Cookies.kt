package com.bralevo.middle.cookie

import android.content.Context
import android.webkit.CookieManager

/**
 * The session cookies of the PAS login service, kept in the WebView cookie store so that pages
 * opened in the app share the session. The addresses cookies were stored for are remembered, so
 * that a single cookie can be dropped from all of them.
 */
class Cookies(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val cookieManager: CookieManager get() = CookieManager.getInstance()

    /** Stores the Set-Cookie header values of a reply from [url]. */
    fun save(url: String, setCookies: List<String>) {
        if (setCookies.isEmpty()) return
        setCookies.forEach { cookieManager.setCookie(url, it) }
        // The set from getStringSet must not be changed in place, so a new set with the url added
        // is written instead.
        preferences.edit().putStringSet(URLS, preferences.getStringSet(URLS, emptySet())!! + url).apply()
        // Writes the cookies to storage now, so they survive the process being killed.
        cookieManager.flush()
    }

    /** The Cookie header value for a request to [url], or null when there is none. */
    fun get(url: String): String? = cookieManager.getCookie(url)

    /** Drops the cookies that let the player sign in again without a password. */
    fun removeFingerprintLoginCookies() {
        for (url in preferences.getStringSet(URLS, emptySet())!!) {
            // An empty value with Max-Age=0 expires the cookie. Only the addresses remembered by
            // save are reached.
            cookieManager.setCookie(url, "$LOGIN_COOKIE=; Max-Age=0")
        }
        cookieManager.flush()
    }

    /** Drops the cookies but the login cookies, which a fingerprint login presents after a logout. */
    fun clear() {
        // The login cookies are read before removeAllCookies drops them too, and are then set back
        // with a fresh lifetime.
        val logins = preferences.getStringSet(URLS, emptySet())!!.mapNotNull { url ->
            get(url)?.split(";")?.map { it.trim() }?.firstOrNull { it.startsWith("$LOGIN_COOKIE=") }?.let { url to it }
        }
        cookieManager.removeAllCookies(null)
        logins.forEach { (url, cookie) -> cookieManager.setCookie(url, "$cookie; Max-Age=$LOGIN_COOKIE_MAX_AGE") }
        cookieManager.flush()
        // Only the addresses that still carry a login cookie stay remembered.
        preferences.edit().putStringSet(URLS, logins.map { it.first }.toSet()).apply()
    }

    companion object {
        /** The long-lived PAS cookie that a cookie login presents. */
        const val LOGIN_COOKIE = "pasLogin"
        /** The lifetime a kept login cookie is given again (the store does not tell its own): 30 days. */
        private const val LOGIN_COOKIE_MAX_AGE = 2592000
        private const val PREFERENCES = "cookies"
        private const val URLS = "urls"
    }
}

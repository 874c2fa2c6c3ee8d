package com.bralevo.middle.geturls

import com.bralevo.middle.data.Repository
import com.bralevo.middle.frontend.multidomain.MultiDomain
import com.bralevo.unified.commons.UrlType
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The licensee's predefined URLs: the URL service ("/urls" on the services domain) gives them by
 * key, and the brand config's urls map each URL id (a UrlType id) to its key. They are loaded
 * again after each login and logout, as they may depend on the session.
 */
class GetUrls(private val repository: Repository, private val multiDomain: MultiDomain) {
    enum class Error { NO_CONNECTION, URL_NOT_AVAILABLE }

    class GetUrlsException(val error: Error, message: String) : Exception(message)

    @Volatile private var predefinedUrls: Map<String, String>? = null

    /** The licensee's external JSON (the IMS URL JSON), once loaded. */
    @Volatile var externalJson: JsonObject? = null
        private set

    fun loadPredefinedUrls(): Completable = Completable.fromAction {
        // A missing casino name is sent as an empty parameter.
        val url = multiDomain.processUrl("/urls") + "?casino=" +
                URLEncoder.encode(repository.licenseeEnvironmentConfig.casinoName ?: "", "UTF-8")
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("URL service: HTTP ${connection.responseCode}")
            }
            // Only primitive values are kept; nested objects and arrays are dropped. The map is
            // replaced whole, so readers see either the old one or the new one.
            predefinedUrls = connection.inputStream.use { JsonParser.parseReader(it.reader(Charsets.UTF_8)).asJsonObject }
                    .entrySet().filter { it.value.isJsonPrimitive }.associate { it.key to it.value.asString }
        } catch (e: IOException) {
            // A non-200 reply was thrown as an IOException above, so it also ends as
            // NO_CONNECTION. Parse errors are not IOExceptions and pass through unchanged.
            throw GetUrlsException(Error.NO_CONNECTION, e.message ?: "No connection")
        } finally {
            connection.disconnect()
        }
    }.subscribeOn(Schedulers.io())

    /** Loads the external JSON from its URL; completes with nothing loaded when there is none. */
    fun loadExternalJson(): Completable = Completable.fromAction {
        // A missing entry reads as empty, so nothing is loaded and externalJson keeps its previous
        // value.
        val url = getUrlFromCacheSingle(UrlType.IMS_URL_JSON.id()).onErrorReturnItem("").blockingGet()
        if (url.isEmpty()) return@fromAction
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("External JSON: HTTP ${connection.responseCode}")
            }
            externalJson = connection.inputStream.use { JsonParser.parseReader(it.reader(Charsets.UTF_8)).asJsonObject }
        } finally {
            connection.disconnect()
        }
    }.subscribeOn(Schedulers.io())

    fun clearExternalJson() {
        externalJson = null
    }

    fun getUrl(urlType: UrlType): Single<String> = getUrl(urlType.id())

    /** The URL of an id (or of a key of the URL service), loading the URLs first if needed. */
    fun getUrl(id: String): Single<String> =
            (if (predefinedUrls == null) loadPredefinedUrls() else Completable.complete()).andThen(getUrlFromCacheSingle(id))

    /** The URL of an id from the URLs loaded so far. */
    fun getUrlFromCacheSingle(id: String): Single<String> = Single.fromCallable {
        // Before any load this map is empty, so every id fails with URL_NOT_AVAILABLE.
        val urls = predefinedUrls.orEmpty()
        // The brand config maps the id to a key. Without a mapping, or when that key has no URL,
        // the id itself is tried as a key.
        val value = urls[repository.urlsConfig[id] ?: id] ?: urls[id]
        // An empty value counts as missing.
        if (value.isNullOrEmpty()) throw GetUrlsException(Error.URL_NOT_AVAILABLE, "No URL for $id")
        multiDomain.processUrl(value)
    }

    /** The URL service's values for the given types, by their keys. */
    fun getUrlsByType(types: List<UrlType>): Single<Map<String, String>> =
            (if (predefinedUrls == null) loadPredefinedUrls() else Completable.complete()).andThen(Single.fromCallable {
                // The result is keyed by the URL service's keys, not by UrlType ids, and its
                // values are not passed through processUrl.
                val keys = types.map { repository.urlsConfig[it.id()] ?: it.id() }
                predefinedUrls.orEmpty().filterKeys { it in keys }
            })

    private companion object {
        const val TIMEOUT_MS = 30_000
    }
}

package com.bralevo.middle.userservice.external

import com.bralevo.middle.geturls.GetUrls
import com.bralevo.unified.utils.Logger
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.net.HttpURLConnection
import java.net.URL

/**
 * The operator's outside sign-in (single sign-on) session: the logout opens its logout URL, when
 * the licensee has one. Nothing waits on it, so a failure is only logged.
 */
class ExternalAuthService(private val getUrls: GetUrls) {
    fun logout(): Completable = getUrls.getUrlFromCacheSingle(LOGOUT_URL_ID)
            .flatMapCompletable { url ->
                Completable.fromAction {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    try {
                        connection.connectTimeout = TIMEOUT_MS
                        connection.readTimeout = TIMEOUT_MS
                        // Reading responseCode sends the request and waits for a reply. The code
                        // itself is ignored, and any answer counts.
                        connection.responseCode
                    } finally {
                        connection.disconnect()
                    }
                }
            }
            .doOnError { Logger.e(it) }
            .onErrorComplete()
            .subscribeOn(Schedulers.io())

    private companion object {
        const val LOGOUT_URL_ID = "external_logout"
        const val TIMEOUT_MS = 30_000
    }
}

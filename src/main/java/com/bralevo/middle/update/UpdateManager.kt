package com.bralevo.middle.update

import android.content.Context
import android.os.Build
import com.bralevo.middle.frontend.multidomain.MultiDomain
import com.google.gson.JsonParser
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The app version check: the update service ("/update" on the services domain) names the lowest
 * version code still allowed to play; an older app must be updated first.
 */
class UpdateManager(private val context: Context, private val multiDomain: MultiDomain) {

    class ForceUpdateAvailableException(message: String) : Exception(message)

    /** Fails with ForceUpdateAvailableException when this app is older than the lowest allowed. */
    fun checkAppVersion(): Completable = Completable.fromAction {
        /**
         * The platform query goes after processUrl's result, so the service answers for Android
         * only.
         */
        val connection = URL(multiDomain.processUrl("/update") + "?platform=android").openConnection() as HttpURLConnection
        val minVersionCode = try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // Any status but 200 fails the check with IOException. Only
            // ForceUpdateAvailableException means an update is required.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Update service: HTTP ${connection.responseCode}")
            }
            // A reply that is not a JSON object, or that lacks minVersionCode, throws here and
            // fails the check.
            connection.inputStream.use { JsonParser.parseReader(it.reader(Charsets.UTF_8)).asJsonObject }.get("minVersionCode").asLong
        } finally {
            // The connection is dropped even on failure, after the stream is read and closed.
            connection.disconnect()
        }
        if (appVersionCode() < minVersionCode) {
            throw ForceUpdateAvailableException("Version $minVersionCode or newer is needed")
        }
    }.subscribeOn(Schedulers.io())

    @Suppress("DEPRECATION")
    private fun appVersionCode(): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28. Before that, the int versionCode is the whole code.
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    }

    private companion object {
        const val TIMEOUT_MS = 30_000
    }
}

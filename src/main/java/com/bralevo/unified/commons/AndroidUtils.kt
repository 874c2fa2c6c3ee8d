package com.bralevo.unified.commons

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.provider.Settings

/**
 * Small device queries shared by the lobby and the middle layer.
 */
object AndroidUtils {
    /**
     * True when the device has an active network connection.
     */
    @Suppress("DEPRECATION")
    fun hasConnection(context: Context): Boolean {
        // A missing service and no active network both count as no connection.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }

    fun isLandscape(context: Context): Boolean =
            context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    @SuppressLint("HardwareIds")
    fun getAndroidDeviceId(context: Context): String =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /**
     * The height of the system status bar, or 0 when the system names none.
     */
    fun getStatusBarHeight(resources: android.content.res.Resources): Int {
        // Looked up by name in the platform's own resources. An id of 0 means the platform defines
        // none.
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    fun openUrlInExternalBrowser(context: Context, url: String) {
        // NEW_TASK lets this start from a non-activity context, such as the application.
        context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * The boolean resource with the given id, or false when the resource is missing.
     */
    fun getResourceBooleanById(context: Context, id: Int): Boolean =
            try { context.resources.getBoolean(id) } catch (e: android.content.res.Resources.NotFoundException) { false }

    /** The memory the app's runtime may use, in MB. */
    val totalMemoryInMb: Int
        get() = (Runtime.getRuntime().maxMemory() / (1024 * 1024)).toInt()

    /** The part of it not in use, in MB. */
    val freeMemoryInMb: Int
        get() = Runtime.getRuntime().let { (it.maxMemory() - it.totalMemory() + it.freeMemory()) / (1024 * 1024) }.toInt()

    /** The screen size in pixels, "widthxheight". */
    fun getResolution(context: Context): String =
            context.resources.displayMetrics.let { "${it.widthPixels}x${it.heightPixels}" }

    fun getVersionName(context: Context): String =
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /** Shows the brand's placeholder image in the view. */
    fun setPlaceholder(view: android.widget.ImageView, image: String?) {
        // A null or empty image leaves the view as it is.
        if (!image.isNullOrEmpty()) {
            com.bralevo.unified.utils.GlideImageProvider.ImageLoaderBuilder.forView(view).path(android.net.Uri.parse(image)).build()
        }
    }

    fun isInstalled(context: Context, packageName: String): Boolean =
            try { context.packageManager.getPackageInfo(packageName, 0); true } catch (e: android.content.pm.PackageManager.NameNotFoundException) { false }

    /**
     * Also false when connected over any network other than WiFi.
     */
    @Suppress("DEPRECATION")
    fun hasWiFiConnection(context: Context): Boolean =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager)
                    .activeNetworkInfo?.let { it.isConnected && it.type == android.net.ConnectivityManager.TYPE_WIFI } ?: false

    /** True on screens about as wide as they are long, 3:4 (tablets) rather than phones. */
    fun is3x4Device(context: Context?): Boolean {
        // No context counts as not 3:4.
        val metrics = context?.resources?.displayMetrics ?: return false
        // Divides the long side by the short side, so orientation doesn't matter. For example,
        // 2048x1536 gives 1.33 (true) and 1920x1080 gives 1.78 (false).
        val ratio = maxOf(metrics.widthPixels, metrics.heightPixels).toFloat() / minOf(metrics.widthPixels, metrics.heightPixels)
        return ratio < 1.5f
    }

    fun hideKeyboard(view: android.view.View?) {
        if (view == null) return
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** The map's entries as string extras; an empty bundle for null. */
    fun mapToBundle(map: Map<String, String>?): android.os.Bundle =
            android.os.Bundle().apply { map?.forEach { (key, value) -> putString(key, value) } }

    fun isMarshmallowOrLater(): Boolean = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M

    /** Offers the app's log (logcat of this process) to be sent, through the share chooser. */
    fun sendLogs(context: Context) {
        val log = try {
            // -d dumps the current log and exits instead of following it, and --pid keeps only
            // this process.
            Runtime.getRuntime().exec(arrayOf("logcat", "-d", "--pid=" + android.os.Process.myPid())).inputStream.bufferedReader().use { it.readText() }
        } catch (e: java.io.IOException) {
            // When reading fails, the error text itself is sent in place of the log.
            e.toString()
        }
        val send = android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain")
                .putExtra(android.content.Intent.EXTRA_TEXT, log)
        // A null title leaves the chooser its default. NEW_TASK allows a non-activity context.
        context.startActivity(android.content.Intent.createChooser(send, null).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

package com.bralevo.unified.utils

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import java.net.URL
import java.util.concurrent.Executors

/**
 * Loads images into views: the file or URL is read and decoded off the main thread, then shown
 * with the given corner radius. A view that was given another path meanwhile keeps that one; an
 * image that can't be read leaves the view as it is.
 */
object GlideImageProvider {
    /**
     * Two threads, so at most two images are read at once and the rest wait in order.
     */
    private val executor = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())

    class ImageLoaderBuilder private constructor(private val view: ImageView) {
        private var path: Uri? = null
        private var radius = 0

        fun path(path: Uri?) = apply { this.path = path }

        fun radius(radius: Int) = apply { this.radius = radius }

        fun build() {
            val uri = path ?: return
            // The tag is set before the empty check. An empty path then still stops an earlier
            // load from reaching this view.
            view.tag = uri
            if (uri.toString().isEmpty()) return
            val resources = view.resources
            executor.execute {
                try {
                    // A stream that doesn't decode gives null, and the view keeps its image.
                    val bitmap = openStream(uri).use { BitmapFactory.decodeStream(it) } ?: return@execute
                    mainHandler.post {
                        // When the view was given another path since this load began, its tag no
                        // longer matches and this bitmap is dropped.
                        if (view.tag == uri) {
                            view.setImageDrawable(RoundedBitmapDrawableFactory.create(resources, bitmap).also { it.cornerRadius = radius.toFloat() })
                        }
                    }
                } catch (e: Exception) {
                    Logger.e(e)
                }
            }
        }

        private fun openStream(uri: Uri) =
                if (uri.scheme == null || uri.scheme == "file") java.io.FileInputStream(uri.path!!) else URL(uri.toString()).openStream()

        companion object {
            @JvmStatic
            fun forView(view: ImageView) = ImageLoaderBuilder(view)
        }
    }
}

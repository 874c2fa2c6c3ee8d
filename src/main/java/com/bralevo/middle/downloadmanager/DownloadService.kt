package com.bralevo.middle.downloadmanager

import java.io.File
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Fetches items one at a time on its own thread, into a part file that is renamed when complete,
 * telling the listener of each step.
 */
class DownloadService(private val executor: ExecutorService = Executors.newSingleThreadExecutor()) {

    interface DownloadServiceListener {
        fun onProgress(item: DownloadItem, downloadedSize: Long, totalSize: Long)
        fun stateChanged(item: DownloadItem)
        fun onFailed(item: DownloadItem, exception: Exception)
    }

    fun download(item: DownloadItem, listener: DownloadServiceListener) {
        // InQueue is set on the caller's thread before the fetch is queued, so a repeated
        // download() call already sees it and does nothing.
        item.state = DownloadItem.State.InQueue
        listener.stateChanged(item)
        // With the default single-thread executor, fetches run one at a time in call order.
        executor.execute { fetch(item, listener) }
    }

    private fun fetch(item: DownloadItem, listener: DownloadServiceListener) {
        try {
            val connection = URL(item.url).openConnection()
            // This is -1 when the server gives no length, and listeners then get -1 as the total.
            item.totalSize = connection.contentLengthLong
            item.downloadedSize = 0
            item.state = DownloadItem.State.Downloading
            listener.stateChanged(item)
            item.file.parentFile?.mkdirs()
            // The part file keeps item.file absent until the download is complete, and an existing
            // file is what DownloadItem reads as Downloaded.
            val part = File(item.file.path + ".part")
            connection.getInputStream().use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        item.downloadedSize += read
                        listener.onProgress(item, item.downloadedSize, item.totalSize)
                    }
                }
            }
            // renameTo reports failure by returning false, so the throw turns that into a Failed
            // item.
            if (!part.renameTo(item.file)) throw java.io.IOException("Can't move " + part + " to " + item.file)
            item.state = DownloadItem.State.Downloaded
            listener.stateChanged(item)
        } catch (e: Exception) {
            // Any exception, including a malformed URL, ends as Failed. The part file is left in
            // place.
            item.state = DownloadItem.State.Failed
            listener.onFailed(item, e)
        }
    }

    private companion object {
        const val BUFFER_SIZE = 8192
    }
}

package com.bralevo.middle.downloadmanager

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's downloads: it keeps each item by id, starts it on the download service and passes the
 * service's events on to every listener.
 */
class DownloadManager private constructor(private val service: DownloadService) {
    /**
     * Only used inside the synchronized getItem.
     */
    private val items = HashMap<String, DownloadItem>()
    private val listeners = CopyOnWriteArrayList<DownloadService.DownloadServiceListener>()

    /**
     * The service always gets this one relay, so listeners added later still hear downloads
     * already running.
     */
    private val relay = object : DownloadService.DownloadServiceListener {
        override fun onProgress(item: DownloadItem, downloadedSize: Long, totalSize: Long) =
                listeners.forEach { it.onProgress(item, downloadedSize, totalSize) }

        override fun stateChanged(item: DownloadItem) = listeners.forEach { it.stateChanged(item) }

        override fun onFailed(item: DownloadItem, exception: Exception) = listeners.forEach { it.onFailed(item, exception) }
    }

    fun addListener(listener: DownloadService.DownloadServiceListener) {
        // The check keeps a listener from hearing each event twice. The copy-on-write list lets a
        // listener remove itself during a callback.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: DownloadService.DownloadServiceListener) {
        listeners.remove(listener)
    }

    /** The kept item with the given one's id, or the given one, now kept. */
    @Synchronized
    fun getItem(item: DownloadItem): DownloadItem = items.getOrPut(item.id) { item }

    /** Starts the item unless it is queued, running or done (its file is still there). */
    fun download(item: DownloadItem) {
        val kept = getItem(item)
        // The kept item's state decides, not the passed one's. Failed, Paused and None items start
        // again, and so does a Downloaded item whose file is gone.
        if (kept.state == DownloadItem.State.InQueue || kept.state == DownloadItem.State.Downloading ||
                kept.state == DownloadItem.State.Downloaded && kept.file.isFile) return
        service.download(kept, relay)
    }

    companion object {
        /**
         * Created on the first get(). A Kotlin lazy is synchronized by default, so there is only
         * one instance.
         */
        private val instance by lazy { DownloadManager(DownloadService()) }

        @JvmStatic
        fun get(): DownloadManager = instance
    }
}

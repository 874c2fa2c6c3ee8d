package com.bralevo.middle.downloadmanager

import java.io.File

/**
 * A file to fetch: its id, where it comes from and goes, and how far it got. Items are the same
 * when their ids are.
 */
class DownloadItem(val id: String, val url: String, val file: File) {
    enum class State { None, InQueue, Downloading, Paused, Downloaded, Failed }

    /**
     * An item whose file already exists starts as Downloaded.
     */
    @Volatile var state: State = if (file.isFile) State.Downloaded else State.None
    @Volatile var downloadedSize: Long = 0
    @Volatile var totalSize: Long = 0

    /**
     * Only the id counts, so a new item with a known id finds the kept one.
     */
    override fun equals(other: Any?) = other is DownloadItem && other.id == id

    override fun hashCode() = id.hashCode()
}

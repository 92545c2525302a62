/*
 * Holds one download's state, shared by the worker thread and main-thread updaters;
 * downloadedBytes is atomic for counting across threads, and isCancelled is volatile so the worker
 * sees a cancel promptly.
 */
package app.bridge

import java.util.concurrent.atomic.AtomicLong

data class DownloadItem(
    val id: Int,
    @JvmField val fileName: String,
    val url: String,
    val filePath: String,
    var totalBytes: Long = 0,
    val downloadedBytes: AtomicLong = AtomicLong(0),
    var speedText: String = "0 KB/s",
    var progress: Int = 0,
    var status: String = "Pending",
    var startTime: Long = System.currentTimeMillis(),
    var lastDownloadedBytes: Long = 0L,
    var lastTime: Long = System.currentTimeMillis(),
    @Volatile var isCancelled: Boolean = false
)

/*
 * Runs one download on a background thread. A HEAD request, or a plain GET if HEAD is rejected,
 * reads the size and whether byte ranges are accepted. The target file is then preallocated, and
 * the body is fetched either by 8 or 16 RangeDownloader writers on a thread pool or by
 * DownloadManager.performDownload over one connection. The DownloadItem is the shared state: this
 * task and every writer read and write its status, its byte counter and its cancel flag. A failure
 * of the multi-threaded path gets one single-connection retry from byte 0. Whatever still fails is
 * reported, while a cancel or an interruption deletes the partial file.
 */
package app.bridge

import android.content.Context
import android.net.Uri
import com.jaltanex.browser.MainActivity
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * targetFile is a Ref holder; the same holder is handed to every writer, and each reads its
 * element when it opens the file.
 */
class DownloadTask(val item: DownloadItem, val rawUrl: String, val userAgent: String?, val targetFile: kotlin.jvm.internal.Ref.ObjectRef<File>, val manager: DownloadManager, activity: MainActivity, listener: (() -> Any)?) : Runnable {
        /**
         * The activity is kept only as a Context, and that Context is what the toast and error
         * tasks posted to the handler receive.
         */
        val activity: Context = activity
        val listener: (() -> Any)? = listener

        override fun run() {
            val context = activity
            var acceptsRanges = false
            // Set once the multi-threaded path is taken; a failure there is retried over a single connection
            var multiThreaded = false
            // Always assigned before it is read, because the try below either returns or lands in
            // the catch that sets it.
            lateinit var failure: Throwable
            try {
                val totalFileSize: Long;
                val threadCount: Int;

                item.status = "Downloading"
                item.startTime = System.currentTimeMillis()
                item.lastTime = System.currentTimeMillis()
                val link = URL(rawUrl)
                var connection = link.openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.requestMethod = "HEAD"
                if (userAgent != null && userAgent.isNotEmpty()) {
                    connection.setRequestProperty("User-Agent", userAgent)
                }
                var responseCode = connection.responseCode
                if (responseCode !in 200..299) {
                    connection.disconnect()
                    // A server that rejects HEAD is probed again with a plain GET, and only its
                    // headers are used before it is disconnected.
                    connection = link.openConnection() as HttpURLConnection; connection.connectTimeout = 10000; connection.readTimeout = 10000; connection.requestMethod = "GET"; if (userAgent != null && userAgent.isNotEmpty()) { connection.setRequestProperty("User-Agent", userAgent) }; responseCode = connection.responseCode
                }
                // contentLengthLong is -1 when the length is unknown, which leads to one thread,
                // no preallocation and a partition size of 0.
                totalFileSize = connection.contentLengthLong;
                // True when the server accepts byte ranges: either it
                // advertises "Accept-Ranges: bytes" or the probe came back 206.
                acceptsRanges = connection.getHeaderField("Accept-Ranges")?.equals("bytes", true) == true || responseCode == 206
                connection.disconnect()
                
                if (item.isCancelled) throw InterruptedException("Cancelled")
                item.totalBytes = totalFileSize
                // Example: a 20,971,520-byte file with range support gets 16 threads and a
                // 5,000,000-byte one gets 8. Anything of at most 2,097,152 bytes, or any file
                // without range support, gets 1.
                threadCount = if (acceptsRanges && totalFileSize > 10485760L) 16 
                             else if (acceptsRanges && totalFileSize > 2097152L) 8 
                             else 1

                // The file is sized to its final length before any writer starts, so each range
                // can seek to its own offset and write there independently.
                val raf: RandomAccessFile = RandomAccessFile(targetFile.element, "rw")
                try {
                    if (totalFileSize > 0L) raf.setLength(totalFileSize)
                } finally {
                    raf.close()
                }

                // Integer division, so the last range absorbs the remainder. Example: 10,000,003
                // bytes over 8 threads gives 1,250,000 per part, with ranges 0–1,249,999 up to
                // 8,750,000–10,000,002, the last holding 1,250,003 bytes.
                val partitionSize: Long = if (totalFileSize > 0L) totalFileSize / threadCount else 0L
                // Posted once here, with the listener, before either transfer path begins.
                manager.handler.post(ProgressUpdater(item, manager, context, listener))

                if (threadCount > 1 && totalFileSize > 0L) {
                    multiThreaded = true
                    val pool = Executors.newFixedThreadPool(threadCount)
                    val futures: MutableList<Future<*>> = ArrayList()
                    val writers = ArrayList<RangeDownloader>()
                    for (i in 0 until threadCount) {
                        val rangeS: Long = i * partitionSize
                        val rangeE: Long = if (i == threadCount - 1) totalFileSize - 1 else (i + 1) * partitionSize - 1
                        val rangeTask: RangeDownloader = RangeDownloader(item, rangeS, rangeE, manager, context, rawUrl, userAgent, this.targetFile)
                        writers.add(rangeTask)
                        futures.add(pool.submit(rangeTask))
                    }
                    // shutdown lets the submitted ranges finish but accepts no new tasks. get then
                    // waits for each future in order and rethrows a writer's exception wrapped in
                    // an ExecutionException.
                    pool.shutdown()
                    try {
                        for (f in futures) {
                            f.get()
                        }
                    } catch (e: Exception) {
                        // The other writers stop, and are waited for, before the single-connection
                        // retry, so that none writes alongside it.
                        for (w in writers) w.stopped = true
                        pool.awaitTermination(1, TimeUnit.MINUTES)
                        throw e
                    }
                } else {
                    // Single-connection path for small files, unknown sizes or servers without
                    // range support.
                    DownloadManager.performDownload(context, item, rawUrl, userAgent, targetFile.element, acceptsRanges)
                }
                // A cancel that arrives as the transfer finishes still goes to the cancelled
                // branch below rather than to completion.
                if (item.isCancelled) throw InterruptedException("Cancelled")
                item.status = "Completed"
                item.progress = 100
                item.speedText = "Finished"
                // The media scan is started with an empty completion callback, so nothing here
                // waits for it.
                android.media.MediaScannerConnection.scanFile(context, arrayOf((targetFile.element).absolutePath), null, object : android.media.MediaScannerConnection.OnScanCompletedListener {
                    override fun onScanCompleted(path: String?, uri: Uri?) {}
                })
                DownloadManager.showNotification(context, item)
                // The last argument is 1 on this path and 2 after the single-connection fallback
                // below.
                manager.handler.post(DownloadToastTask(activity, item, manager, 1))
                return
            } catch (e: Exception) {
                failure = e
            }

            // Only a failure of the multi-threaded path gets this retry, and never after a cancel.
            if (multiThreaded && !item.isCancelled) {
                try {
                    // The range writers have already added their bytes to the shared counter. It
                    // restarts at 0 because this pass fetches the whole file again, with range
                    // support passed as false.
                    item.downloadedBytes.set(0L)
                    DownloadManager.performDownload(context, item, rawUrl, userAgent, targetFile.element, false)
                    if (item.isCancelled) throw InterruptedException("Cancelled")
                    item.status = "Completed"
                    item.progress = 100
                    item.speedText = "Finished"
                    android.media.MediaScannerConnection.scanFile(context, arrayOf((targetFile.element).absolutePath), null, object : android.media.MediaScannerConnection.OnScanCompletedListener {
                        override fun onScanCompleted(path: String?, uri: Uri?) {}
                    })
                    DownloadManager.showNotification(context, item)
                    manager.handler.post(DownloadToastTask(activity, item, manager, 2))
                    return
                } catch (e: Exception) {
                    // The first failure is the one reported below
                }
            }

            // A cancelled item, or an InterruptedException thrown directly or wrapped as the cause
            // by f.get, ends as Cancelled; every other exception ends as Failed.
            if (!item.isCancelled && failure !is InterruptedException && failure.cause !is InterruptedException) {
                failure.printStackTrace()
                item.status = "Failed"
                item.speedText = "Error"
                manager.handler.post(DeferredTask(activity, failure, manager, 1))
            } else {
                item.status = "Cancelled"
                item.speedText = "Cancelled"
                // The partial file is removed, and a failed delete is ignored.
                try { if ((targetFile.element).exists()) (targetFile.element).delete() } catch (e: Exception) {}
            }
            DownloadManager.showNotification(context, item)
            // Posted on the manager's handler for both the failed and the cancelled outcome; the
            // two success paths return before reaching it.
            manager.handler.post { manager.listener?.invoke() }
        }
    }

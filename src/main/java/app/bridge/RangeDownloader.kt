/*
 * Downloads one inclusive byte range of the file on a pool thread, writing it at its own offset in
 * the preallocated target file. Network waits and failed attempts share one budget of 36, each
 * followed by a 5-second sleep. Each new attempt resumes from the first byte not yet written. The
 * item's cancel flag or the stopped flag ends the range at once with an InterruptedException, and
 * exhausting the budget throws an IOException. The submitting task sees either exception through
 * its Future.
 */
package app.bridge

import android.content.Context
import java.io.BufferedInputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

class RangeDownloader(val item: DownloadItem, val rangeStart: Long, val rangeEnd: Long, val manager: DownloadManager, val context: Context, val rawUrl: String, val userAgent: String?, val targetFile: kotlin.jvm.internal.Ref.ObjectRef<File>) : Runnable {
        // Set by DownloadTask when another range has failed: this writer then stops.
        @Volatile var stopped = false

        override fun run() {
            var totalBytesReadInThread: Long = 0
            var threadRetryCount = 0
            var connection: HttpURLConnection? = null
            
            // 36 tries at 5 seconds each means at least three minutes of waiting before the range
            // gives up.
            while (threadRetryCount < 36) {
                if (item.isCancelled) throw InterruptedException("Cancelled")
                if (stopped) throw InterruptedException("Stopped")
                
                // Example: for range 0–1,249,999 after 500,000 bytes were written, a retry asks
                // for bytes=500000-1249999 and seeks to 500,000.
                val currentStart = rangeStart + totalBytesReadInThread
                // Reached once every byte of the range is written, so finished data is never
                // requested again.
                if (currentStart > rangeEnd) break
                
                if (!DownloadManager.isNetworkAvailable(context)) {
                    item.status = "Waiting for network"
                    item.speedText = "Waiting..."
                    DownloadManager.showNotification(context, item)
                    Thread.sleep(5000)
                    threadRetryCount++
                    continue
                }
                
                try {
                    item.status = "Downloading"
                    val url = URL(rawUrl)
                    val c = url.openConnection() as HttpURLConnection
                    connection = c
                    c.connectTimeout = 15000
                    c.readTimeout = 15000
                    c.requestMethod = "GET"
                    if (userAgent != null && userAgent.isNotEmpty()) {
                        c.setRequestProperty("User-Agent", userAgent)
                    }
                    c.setRequestProperty("Range", "bytes=" + currentStart + "-" + rangeEnd)
                    
                    val responseCode = c.responseCode
                    if (responseCode != 206 && responseCode != 200) {
                        throw java.io.IOException("Server returned invalid response: $responseCode")
                    }
                    // A 200 reply sends the whole body from byte 0; that is only acceptable on the
                    // first attempt of the range that starts at byte 0.
                    if (responseCode == 200 && currentStart > 0) {
                         throw java.io.IOException("Server does not support partial ranges")
                    }
                    
                    // Each attempt opens its own file handle, and since each writer only touches
                    // its own range, no lock on the file is used.
                    val file = RandomAccessFile(targetFile.element, "rw")
                    try {
                        file.seek(currentStart)
                        val inputStream = BufferedInputStream(c.inputStream, 131072)
                        val buffer = ByteArray(131072)
                        var bytesRead: Int
                        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                            if (item.isCancelled) {
                                file.close()
                                throw InterruptedException("Cancelled")
                            }
                            if (stopped) throw InterruptedException("Stopped")
                            file.write(buffer, 0, bytesRead)
                            // The item's byte counter is shared by all writers and sums their
                            // progress.
                            item.downloadedBytes.addAndGet(bytesRead.toLong())
                            totalBytesReadInThread += bytesRead
                        }
                        // A reply that ends before the range does is resumed like a failed one.
                        if (rangeStart + totalBytesReadInThread <= rangeEnd) throw java.io.IOException("Connection closed before the range ended")
                    } finally {
                        file.close()
                    }
                    // A completed range leaves the loop here, skipping the wait below.
                    break
                } catch (e: Exception) {
                    // Cancelling or stopping ends the range at once; any other failure is one attempt.
                    if (e is InterruptedException) throw e
                    threadRetryCount++
                } finally {
                    // Runs on success and on failure alike, closing this attempt's connection.
                    connection?.disconnect()
                }
                // A failed attempt waits the same way as a lost connection before retrying
                item.status = "Waiting for network"
                item.speedText = "Waiting..."
                DownloadManager.showNotification(context, item)
                Thread.sleep(5000)
            }
            
            // Reached only when the tries ran out; a finished range breaks out earlier with a
            // lower count.
            if (threadRetryCount >= 36) {
                throw java.io.IOException("Download timed out waiting for connection")
            }
        }
    }

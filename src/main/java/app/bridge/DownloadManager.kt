/*
 * Runs browser file downloads on a pool of worker threads and reports them through status-bar
 * notifications. startDownload picks a free name in the public Downloads folder, creates the file,
 * registers a DownloadItem in the shared items list and hands a DownloadTask to the executor;
 * performDownload streams the HTTP body into that file and retries while the network is down. Item
 * state is plain strings such as "Downloading" or "Waiting for network" that showNotification,
 * buildStatusText and cancel compare against, so a new status has to be handled in each. cancel
 * sets the item's volatile flag, which the streaming loop checks between reads.
 */
package app.bridge

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.jaltanex.browser.DownloadActionReceiver
import com.jaltanex.browser.MainActivity
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

class DownloadManager {

    companion object {
        /**
         * Single shared manager; its handler, executor and items list serve every download.
         */
        @JvmField val instance = DownloadManager()

        /**
         * Only Wi-Fi, cellular and Ethernet transports count as usable; a missing active network,
         * missing capabilities or any exception gives false.
         */
        fun isNetworkAvailable(context: Context): Boolean {
            try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val net = cm.activeNetwork ?: return false
                val cap = cm.getNetworkCapabilities(net) ?: return false
                return cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                       cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                       cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            } catch (e: Exception) {
                return false
            }
        }

        /**
         * Blocks the calling worker thread until the body has been written to file, then returns.
         * Each loop pass is one attempt: an offline wait and a failed attempt each use up one
         * retry and sleep 5 s. A cancel surfaces as InterruptedException and is rethrown rather
         * than retried.
         */
        fun performDownload(
            context: Context,
            item: DownloadItem,
            url: String,
            userAgent: String?,
            file: File,
            isResume: Boolean
        ) {
            var connection: HttpURLConnection? = null
            // Bytes written so far in this call; it survives across retries so a later attempt can
            // ask only for the rest with a Range header.
            var downloaded = 0L

            val maxRetries = 36 // 3 minutes maximum retry window (36 * 5s)
            var retryCount = 0

            while (retryCount < maxRetries) {
                // Checked before each attempt, so a cancel made during an offline wait stops the
                // loop on the next pass.
                if (item.isCancelled) throw InterruptedException("Cancelled")

                if (!isNetworkAvailable(context)) {
                    item.status = "Waiting for network"
                    item.speedText = "Waiting..."
                    // While in this state buildStatusText shows "Waiting for connection..." in the
                    // notification.
                    DownloadManager.showNotification(context, item)
                    Thread.sleep(5000)
                    retryCount++
                    continue
                }

                try {
                    item.status = "Downloading"
                    val urlObj = URL(url)
                    connection = urlObj.openConnection() as HttpURLConnection
                    connection.connectTimeout = 15000
                    connection.readTimeout = 15000
                    connection.requestMethod = "GET"
                    if (!userAgent.isNullOrEmpty()) {
                        connection.setRequestProperty("User-Agent", userAgent)
                    }
                    // A ranged request is sent only when resuming and an earlier attempt has
                    // already written bytes; after 40,000 bytes it asks for "bytes=40000-".
                    if (isResume && downloaded > 0) {
                        connection.setRequestProperty("Range", "bytes=$downloaded-")
                        // Reading responseCode sends the request. Anything but 206 means the range
                        // was not honoured, so a fresh plain GET replaces the connection (headers
                        // can't be changed once connected) and writing restarts at offset 0.
                        val responseCode = connection.responseCode
                        if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                            connection.disconnect()
                            downloaded = 0
                            item.downloadedBytes.set(0)
                            connection = urlObj.openConnection() as HttpURLConnection
                            connection.connectTimeout = 15000
                            connection.readTimeout = 15000
                            connection.requestMethod = "GET"
                            if (!userAgent.isNullOrEmpty()) {
                                connection.setRequestProperty("User-Agent", userAgent)
                            }
                        }
                    } else {
                        // Without a resume, every attempt starts again from the first byte.
                        item.downloadedBytes.set(0)
                        downloaded = 0
                    }

                    // Both the stream buffer and the copy buffer are 128 KiB.
                    val input = BufferedInputStream(connection.inputStream, 128 * 1024)
                    val data = ByteArray(128 * 1024)
                    // "rw" mode does not truncate, so seeking to downloaded writes from that
                    // offset and keeps the earlier bytes.
                    val raf = RandomAccessFile(file, "rw")
                    try {
                        raf.seek(downloaded)

                        var count: Int
                        while (input.read(data).also { count = it } != -1) {
                            // Polled after each read, so a cancel takes effect within one block,
                            // or within the read timeout if a read is stalled.
                            if (item.isCancelled) {
                                raf.close()
                                throw InterruptedException("Cancelled")
                            }
                            raf.write(data, 0, count)
                            // downloadedBytes is the shared counter that ProgressUpdater reads;
                            // downloaded is this call's own offset for the next Range request.
                            item.downloadedBytes.addAndGet(count.toLong())
                            downloaded += count.toLong()
                        }
                    } finally {
                        raf.close()
                    }
                    connection.disconnect()
                    return
                } catch (e: Exception) {
                    // Disconnecting also closes the input stream of a failed or cancelled attempt.
                    connection?.disconnect()
                    // A cancel is passed up instead of retried; any other failure, such as a
                    // timeout, an HTTP error status or an I/O error, waits 5 s and tries again.
                    if (e is InterruptedException) throw e
                    item.status = "Waiting for network"
                    item.speedText = "Waiting..."
                    DownloadManager.showNotification(context, item)
                    Thread.sleep(5000)
                }
                retryCount++
            }
            // Reached once all maxRetries passes have either failed or waited for the network.
            throw IOException("Download timed out waiting for connection")
        }

        /**
         * Uses binary units and the largest unit the size reaches: 1536 gives "1.5 KB", 5,242,880
         * gives "5.0 MB", 1000 gives "1000 Bytes".
         */
        fun formatSize(size: Long): String {
            return if (size >= 1024 * 1024 * 1024) {
                String.format("%.2f GB", size / 1024.0 / 1024.0 / 1024.0)
            } else if (size >= 1024 * 1024) {
                String.format("%.1f MB", size / 1024.0 / 1024.0)
            } else if (size >= 1024) {
                String.format("%.1f KB", size / 1024.0)
            } else {
                "$size Bytes"
            }
        }

        /**
         * A total of 0 or less prints "Unknown size". Downloading 1,048,576 of 4,194,304 bytes at
         * 25% gives "1.0 MB / 4.0 MB (25%) • " followed by speedText.
         */
        fun buildStatusText(item: DownloadItem): String {
            val downloadedStr = formatSize(item.downloadedBytes.get())
            val totalStr = if (item.totalBytes > 0) formatSize(item.totalBytes) else "Unknown size"
            return if (item.status == "Downloading") {
                "$downloadedStr / $totalStr (${item.progress}%) • ${item.speedText}"
            } else if (item.status == "Waiting for network") {
                "$downloadedStr / $totalStr (${item.progress}%) • Waiting for connection..."
            } else {
                "$downloadedStr / $totalStr • ${item.status}"
            }
        }

        /**
         * Posts or replaces the notification keyed by the item id, so repeated calls keep one
         * entry per download. Pending, Downloading and Waiting for network make it ongoing with a
         * progress bar and a Cancel action; Completed shows the final size; every other status
         * ends it with a cancelled or failed message.
         */
        fun showNotification(activityContext: Context, downloadItem: DownloadItem) {
            val notificationManager = activityContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val intent = Intent("android.intent.action.VIEW_DOWNLOADS")
            // The item id as request code gives each download its own PendingIntent;
            // FLAG_UPDATE_CURRENT refreshes its extras when reused.
            val pendingIntent = PendingIntent.getActivity(activityContext, downloadItem.id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

            val builder = NotificationCompat.Builder(activityContext, "jaltanex_downloads")
                .setContentTitle(downloadItem.fileName)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentIntent(pendingIntent)
                .setOngoing(downloadItem.status == "Downloading" || downloadItem.status == "Pending" || downloadItem.status == "Waiting for network")

            if (downloadItem.status == "Downloading" || downloadItem.status == "Pending" || downloadItem.status == "Waiting for network") {
                builder.setContentText(buildStatusText(downloadItem))
                // With no known total the bar is indeterminate.
                builder.setProgress(100, downloadItem.progress, downloadItem.totalBytes <= 0L)

                // The broadcast carries the item id in the "download_id" extra.
                val cancelIntent = Intent(activityContext, DownloadActionReceiver::class.java).apply {
                    action = "com.jaltanex.browser.CANCEL_DOWNLOAD"
                    putExtra("download_id", downloadItem.id)
                }
                val cancelPendingIntent = PendingIntent.getBroadcast(activityContext, downloadItem.id, cancelIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", cancelPendingIntent)
            } else if (downloadItem.status == "Completed") {
                builder.setContentText("Download complete • ${formatSize(downloadItem.downloadedBytes.get())}")
                builder.setProgress(0, 0, false)
                builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
            } else {
                // Any status other than "Cancelled" that reaches here is shown as a failure.
                builder.setContentText(if (downloadItem.status == "Cancelled") "Download cancelled" else "Download failed")
                builder.setProgress(0, 0, false)
                builder.setSmallIcon(android.R.drawable.stat_notify_error)
            }
            notificationManager.notify(downloadItem.id, builder.build())
        }
    }

    /**
     * Main-thread handler for toasts, listener callbacks and ProgressUpdater ticks.
     */
    val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * At most eight downloads stream at once; further DownloadTasks wait in the queue until a
     * thread is free.
     */
    val executor: ExecutorService = Executors.newFixedThreadPool(8)
    /**
     * Guarded by synchronized(items) where it is searched or changed.
     */
    val items = ArrayList<DownloadItem>()
    /**
     * Replaced by the listener of the most recent startDownload call.
     */
    @JvmField var listener: (() -> Any)? = null
    /**
     * Ids start at 1 and also serve as notification ids and PendingIntent request codes.
     */
    var nextId = 1

    /**
     * Acts only on an active download (Pending, Downloading or any status containing "Waiting"); a
     * finished, failed or unknown id is ignored. It sets isCancelled for the worker to see, marks
     * the item Cancelled, deletes the partial file, updates the notification and posts
     * DownloadToastTask with mode 0 to the main thread, all while holding the items lock.
     */
    fun cancel(context: Context, downloadId: Int) {
        synchronized(items) {
            val item = items.find { it.id == downloadId }
            if (item != null && (item.status == "Downloading" || item.status == "Pending" || item.status.contains("Waiting"))) {
                item.isCancelled = true
                item.status = "Cancelled"
                item.speedText = "Cancelled"
                try {
                    val file = File(item.filePath)
                    if (file.exists()) file.delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                showNotification(context, item)
                handler.post(DownloadToastTask(context, item, this, 0))
            }
        }
    }

    /**
     * Runs on the caller's thread and returns once the work is queued; naming, file creation and
     * list insertion all happen before the worker starts.
     */
    fun startDownload(
        activityContext: MainActivity,
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        listenerObj: MainActivityAction
    ) {
        this.listener = listenerObj
        var fileName = ""
        // Takes everything after "filename=" and drops quote marks: attachment;
        // filename="report.pdf" becomes report.pdf.
        if (!contentDisposition.isNullOrEmpty() && contentDisposition.contains("filename=")) {
            fileName = contentDisposition.substringAfter("filename=").replace("\"", "").replace("'", "").trim()
        }
        if (fileName.isEmpty()) {
            // Falls back to the last segment of the URL path.
            fileName = Uri.parse(url).path?.substringAfterLast("/") ?: ""
        }
        // Drops any directory part with either separator, so ../x.txt ends as x.txt.
        fileName = fileName.substringAfterLast('/').substringAfterLast('\\').trim()
        // Empty or dot-only names get a timestamped name.
        if (fileName.isEmpty() || fileName == "/" || fileName == "." || fileName == "..") {
            fileName = "download_" + System.currentTimeMillis()
        }

        // An extension is added only when the name has no dot; when the MIME type maps to none,
        // package-archive types or URLs ending in .apk still get .apk.
        if (!fileName.contains(".") && mimeType != null) {
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            if (!extension.isNullOrEmpty()) {
                fileName += ".$extension"
            } else if (mimeType.contains("android.package-archive") || url.endsWith(".apk")) {
                fileName += ".apk"
            }
        }

        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!downloadsDir.exists()) {
            downloadsDir.mkdirs()
        }

        // Kept in a mutable holder that is handed to DownloadTask with the item.
        val targetHolder = Ref.ObjectRef<File>().apply {
            element = File(downloadsDir, fileName)
        }

        // Inserts (1), (2) and so on before the last extension until the name is free: report.pdf
        // becomes report(1).pdf, then report(2).pdf.
        if (targetHolder.element.exists()) {
            var i = 1
            val dotIndex = fileName.lastIndexOf(".")
            val baseName = if (dotIndex != -1) fileName.substring(0, dotIndex) else fileName
            val extension = if (fileName.contains(".")) ".${fileName.substringAfterLast(".")}" else ""
            while (targetHolder.element.exists()) {
                val finalName = "$baseName($i)$extension"
                targetHolder.element = File(downloadsDir, finalName)
                i++
            }
        }
        // The file is made at once, so a download started before this one's worker runs takes the
        // next free name.
        targetHolder.element.createNewFile()

        val finalFileName = targetHolder.element.name
        val newDownloadItem = DownloadItem(
            id = nextId++,
            fileName = finalFileName,
            url = url,
            filePath = targetHolder.element.absolutePath,
            status = "Pending"
        )

        // Added under the same lock that cancel takes.
        synchronized(items) {
            items.add(newDownloadItem)
        }

        Toast.makeText(activityContext, "Superfast download started: $finalFileName", Toast.LENGTH_SHORT).show()
        // The listener runs once on this thread, after the item is in the list and before the work
        // is queued.
        listenerObj.invoke()

        executor.execute(
            DownloadTask(
                newDownloadItem,
                url,
                userAgent,
                targetHolder,
                this,
                activityContext,
                listenerObj
            )
        )
    }
}

/*
 * Refreshes one download's speed, percentage and notification on the manager's main-thread
 * handler. Each run posts itself again 1000 ms later while the status is Downloading or Waiting
 * for network, so the loop ends by itself once the status changes. Speed is sampled from the
 * shared byte counter only when more than 0.1 s has passed since the last sample, and the optional
 * callback is posted to the same handler after every tick.
 */
package app.bridge

import android.content.Context

class ProgressUpdater(
    private val item: DownloadItem,
    private val manager: DownloadManager,
    private val context: Context,
    private val callback: (() -> Any)?
) : Runnable {
    override fun run() {
        if (item.status == "Downloading" || item.status == "Waiting for network") {
            val now = System.currentTimeMillis()
            val current = item.downloadedBytes.get()
            val diffBytes = current - item.lastDownloadedBytes
            val diffTimeSec = (now - item.lastTime) / 1000.0
            if (diffTimeSec > 0.1) {
                // 2,621,440 new bytes over 1.0 s gives "2.5 MB/s"; while waiting, "Waiting..."
                // replaces the figure.
                val speedVal = (diffBytes / diffTimeSec).toLong()
                if (item.status == "Waiting for network") {
                    item.speedText = "Waiting..."
                } else {
                    if (speedVal >= 1024 * 1024) {
                        item.speedText = String.format("%.1f MB/s", speedVal / 1024.0 / 1024.0)
                    } else if (speedVal >= 1024) {
                        item.speedText = String.format("%.1f KB/s", speedVal / 1024.0)
                    } else {
                        item.speedText = "$speedVal B/s"
                    }
                }
                item.lastDownloadedBytes = current
                item.lastTime = now
            }

            val total = item.totalBytes
            if (total > 0) {
                // Integer percent clamped to 0..100: 300 of 1200 bytes gives 25; an unknown total
                // shows 0.
                item.progress = ((current * 100) / total).toInt().coerceIn(
                    0,
                    100,
                )
            } else {
                item.progress = 0
            }

            DownloadManager.showNotification(context, item)
            manager.handler.post { callback?.invoke() }
            manager.handler.postDelayed(this, 1000)
        }
    }
}

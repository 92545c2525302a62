/*
 * Handles cancel-download broadcasts by passing the intent's download id to DownloadManager for
 * cancellation.
 */
package com.jaltanex.browser

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.bridge.DownloadManager

class DownloadActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return
        if (intent.action == "com.jaltanex.browser.CANCEL_DOWNLOAD") {
            // A missing extra yields the -1 default, so the next check ignores such intents.
            val downloadId = intent.getIntExtra("download_id", -1)
            if (downloadId != -1) {
                DownloadManager.instance.cancel(context, downloadId)
            }
        }
    }
}

/*
 * Lets a downloads page read and manage DownloadManager's shared item list. getDownloadsJson
 * copies each item's fields into a JSON array. clearDownloads removes finished items while holding
 * the list's monitor, then posts UiTask 13 to the UI thread. openFile hands the path to
 * OpenFileRunnable on the UI thread.
 */
package app.bridge

import android.webkit.JavascriptInterface
import com.jaltanex.browser.MainActivity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DownloadsBridge(val activity: MainActivity) {

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getDownloadsJson(): String {
        val arr = JSONArray()
        for (item in DownloadManager.instance.items) {
            val obj = JSONObject()
            obj.put("id", item.id)
            obj.put("fileName", item.fileName)
            obj.put("url", item.url)
            obj.put("filePath", item.filePath)
            obj.put("status", item.status)
            // Status is reduced to a coarse state: Completed maps to completed and Pending or
            // Downloading to progress. Anything else, such as Failed, maps to cancelled.
            obj.put("state", when (item.status) {
                "Completed" -> "completed"
                "Pending", "Downloading" -> "progress"
                else -> "cancelled"
            })
            obj.put("totalBytes", item.totalBytes)
            obj.put("receivedBytes", item.downloadedBytes.get())
            obj.put("progress", item.progress)
            obj.put("speedText", item.speedText)
            arr.put(obj)
        }
        return arr.toString()
    }

    @JavascriptInterface
    fun clearDownloads() {
        val active = DownloadManager.instance.items
        // The list's own monitor is held while the filter removes items.
        synchronized(active) {
            active.removeAll(FinishedDownloadFilter())
        }
        activity.runOnUiThread(UiTask(activity, 13))
    }

    @JavascriptInterface
    fun openFile(path: String) {
        activity.runOnUiThread(OpenFileRunnable(activity, path))
    }
}

package app.bridge

import android.webkit.JavascriptInterface
import com.jaltanex.browser.MainActivity

/**
 * JavaScript interface that hands blob data to the activity for saving.
 */
class BlobDownloadBridge(val activity: MainActivity) {

    @JavascriptInterface
    fun saveBlob(base64Data: String, mimeType: String) {
        // Ignore payloads longer than 50,000,000 characters
        if (base64Data.length > 50_000_000) return
        // JavaScript interface calls arrive off the main thread, so the work is handed to the UI
        // thread.
        activity.runOnUiThread(OpenFileRunnable(activity, base64Data, mimeType))
    }
}

/*
 * Receives download requests from one tab's WebView and sends each one down one of three paths by
 * URL scheme. blob: URLs are read inside the page by injected script, and data: URLs go to the
 * activity. Any other URL goes to DownloadManager after a filename is worked out from the headers
 * or the URL. Any exception on these paths ends in a short failure toast instead of reaching
 * WebView.
 */
package app.bridge

import android.net.Uri
import android.webkit.DownloadListener
import android.widget.Toast
import com.jaltanex.browser.BrowserTab
import com.jaltanex.browser.MainActivity
import org.json.JSONObject

class DownloadHandler(private val tab: BrowserTab, private val activity: MainActivity) : DownloadListener {
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        var downloadUrl = url!!
        val webView = tab.webView
        
        try {
            // JSONObject.quote turns the URL and mimetype into escaped JavaScript string literals;
            // a null mimetype is sent as the text "null".
            if (downloadUrl.startsWith("blob:")) {
                // Blob URLs are only readable inside the page. The page reads the blob
                // as a data URL and passes it to the JaltanexBlobHandler bridge, if that exists.
                webView.evaluateJavascript("""
                    (function() {
                        var xhr = new XMLHttpRequest();
                        xhr.open('GET', ${JSONObject.quote(downloadUrl)}, true);
                        xhr.responseType = 'blob';
                        xhr.onload = function() {
                            var reader = new FileReader();
                            reader.readAsDataURL(xhr.response);
                            reader.onloadend = function() {
                                if (window.JaltanexBlobHandler) {
                                    window.JaltanexBlobHandler.saveBlob(reader.result, ${JSONObject.quote(mimetype.toString())});
                                }
                            }
                        };
                        xhr.send();
                    })();
                """.trimIndent(), null)
                // Returning here skips the filename and DownloadManager steps; the data arrives
                // later through the bridge, if at all.
                Toast.makeText(activity, "Processing blob download...", Toast.LENGTH_SHORT).show()
                return
            }

            if (downloadUrl.startsWith("data:")) {
                activity.handleDataUrlDownload(downloadUrl)
            } else {
                var filename = ""
                // Takes everything after filename= and strips the quotes; attachment;
                // filename="report.pdf" gives report.pdf.
                if (!contentDisposition.isNullOrEmpty() && contentDisposition.contains("filename=")) {
                    filename = contentDisposition.substringAfter("filename=").replace("\"", "").replace("'", "").trim()
                }
                if (filename.isEmpty()) {
                    filename = Uri.parse(downloadUrl).path?.substringAfterLast("/") ?: ""
                }
                if (filename.isEmpty() || filename == "/") {
                    // The last resort is a name built from the current time in milliseconds.
                    filename = "download_${System.currentTimeMillis()}"
                }
                // the derived filename is not passed on; these checks have no effect
                if (!filename.contains(".")) {
                    if (mimetype != null && mimetype.contains("android.package-archive")) {
                    } else if (downloadUrl.endsWith(".apk")) {
                    }
                }
                // Cleared before every handoff, so a true value left from an earlier download does
                // not carry over to this one.
                activity.downloadHandled = false
                DownloadManager.instance.startDownload(activity, downloadUrl, userAgent, contentDisposition, mimetype, MainActivityAction(activity, 2))
            }
        } catch (e: Exception) {
            // e.message may be null, and then the toast reads "Download failed: null".
            Toast.makeText(activity, "Download failed: " + e.message, Toast.LENGTH_SHORT).show()
        }
    }
}

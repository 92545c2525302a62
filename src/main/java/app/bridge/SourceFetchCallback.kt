/*
 * The JavaScript result arrives JSON-encoded, so a quoted string is decoded first. If it equals
 * the marker "__JALTANEX_NEED_NATIVE_FETCH__" and the url is http or https, a BridgeTask does the
 * fetch on a new thread using the active WebView's user agent. Otherwise the text is capped at
 * 30000 characters, quoted and passed to updateSourceViewer.
 */
package app.bridge

import android.webkit.ValueCallback
import com.jaltanex.browser.MainActivity
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Shows page source returned by JavaScript in the source viewer, or starts a
 * native fetch when the script asks for one.
 */
class SourceFetchCallback(
    val bridge: DevToolsBridge,
    val activity: MainActivity,
    val url: String
) : ValueCallback<String> {

    override fun onReceiveValue(res: String?) {
        var sourceStr = res ?: ""
        if (sourceStr.startsWith("\"") && sourceStr.endsWith("\"")) {
            try {
                val tokener = JSONTokener(sourceStr)
                // If decoding fails, the raw quoted text is used unchanged.
                sourceStr = tokener.nextValue().toString()
            } catch (e: Exception) {
            }
        }
        if (sourceStr == "__JALTANEX_NEED_NATIVE_FETCH__") {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                val webView = bridge.getActiveWebView()
                // The user agent falls back to "Mobile" when no WebView is active.
                val ua = webView?.settings?.userAgentString ?: "Mobile"
                Thread(BridgeTask(url, ua, activity, bridge)).start()
                return
            }
        }
        if (sourceStr.length > 30000) {
            sourceStr = sourceStr.substring(0, 30000) + "\n...[Truncated]"
        }
        val finalJson = JSONObject.quote(sourceStr)
        bridge.devToolsWebView.evaluateJavascript("updateSourceViewer($finalJson)", null)
    }
}

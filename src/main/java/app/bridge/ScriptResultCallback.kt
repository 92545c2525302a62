/*
 * Sends the result of an evaluateJavascript call back into the devtools WebView, with mode
 * choosing the target. Mode 0 logs the result to the console, 1 shows CSS, 2 shows sources and any
 * other value shows the DOM. Each result is quoted with JSONObject.quote before it is placed into
 * the script, so quotes and newlines in it cannot break the call.
 */
package app.bridge

import android.webkit.ValueCallback
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class ScriptResultCallback(val bridge: DevToolsBridge, val mode: Int) : ValueCallback<String> {

    override fun onReceiveValue(res: String?) {
        when (mode) {
            0 -> {
                val resultText = res ?: "undefined"
                val resultJson = JSONObject.quote(resultText)
                bridge.devToolsWebView.evaluateJavascript("logOutput('< ' + $resultJson)", null)
            }
            1 -> {
                // Only the \n and \" escapes of the JSON-encoded result are undone, and other
                // escapes stay literal. Text longer than 8000 characters is cut and marked as
                // truncated.
                var cssText = if (res != null) {
                    res.replace("\\n", "\n").replace("\\\"", "\"")
                } else {
                    "No CSS"
                }
                if (cssText.length > 8000) {
                    cssText = cssText.substring(0, 8000) + "\n...[Truncated]"
                }
                val cssJson = JSONObject.quote(cssText)
                bridge.devToolsWebView.evaluateJavascript("updateCssView($cssJson)", null)
            }
            2 -> {
                // Only a JSON object or array is passed through; strings, numbers, null or
                // unparsable input become {}.
                val srcJson = try {
                    when (val parsed = JSONTokener(res ?: "{}").nextValue()) {
                        is JSONObject, is JSONArray -> parsed.toString()
                        else -> "{}"
                    }
                } catch (e: Exception) {
                    "{}"
                }
                bridge.devToolsWebView.evaluateJavascript("updateSourcesView($srcJson)", null)
            }
            else -> {
                var cleaned = if (res != null) {
                    res.replace("\\n", "\n").replace("\\\"", "\"")
                } else {
                    "Empty DOM"
                }
                if (cleaned.length > 8000) {
                    cleaned = cleaned.substring(0, 8000) + "\n...[Truncated]"
                }
                val jsonString = JSONObject.quote(cleaned)
                bridge.devToolsWebView.evaluateJavascript("updateDomView($jsonString)", null)
            }
        }
    }
}

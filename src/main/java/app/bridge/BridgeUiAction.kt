/*
 * Carries out one UI-thread step chosen by kind, casting payload and target to the types that kind
 * expects. Kinds 0 to 2 serve the developer tools panel: kind 0 shows fetched source and kind 1
 * arms a one-shot element picker in the inspected page. Kind 2 runs script there and routes the
 * result to ScriptResultCallback. Kind 3 disconnects the proxy and tells the VPN page, kind 4
 * activates a tab, and kind 6 delivers a loaded font. A payload or target of the wrong type throws
 * ClassCastException when run, and any unlisted kind does nothing.
 */
package app.bridge

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import com.jaltanex.browser.BrowserTab
import com.jaltanex.browser.MainActivity
import org.json.JSONObject

class BridgeUiAction(
    val kind: Int,
    val payload: Any?,
    val target: Any?
) : Runnable {

    // Modes 1 and 2: script execution and element inspection (DevToolsBridge)
    constructor(target: DevToolsBridge, payload: Any?, kind: Int)
        : this(kind, payload, target)

    override fun run() {
        when (kind) {
            0 -> {
                val text = payload as String
                // Source longer than 30000 characters is cut to its first 30000 characters plus a
                // marker, which keeps the injected script bounded.
                val content = if (text.length > 30000) {
                    text.substring(0, 30000) + "\n...[Truncated]"
                } else {
                    text
                }
                // quote() makes the text a JS string literal, so quotes and newlines in the source
                // cannot break the call.
                val quoted = JSONObject.quote(content)
                val js = "updateSourceViewer($quoted)"
                (target as DevToolsBridge).devToolsWebView.evaluateJavascript(js, null)
            }
            1 -> {
                val wv = (target as DevToolsBridge).getActiveWebView()
                if (wv != null) {
                    // The window flag makes re-injection a no-op until a click is handled. The
                    // capture-phase listener swallows that click and reports the tag, id, class
                    // and up to 100 characters of text. It then removes itself and clears the
                    // flag.
                    val js = "(function(){\n" +
                            "    if(window.__jaltanex_inspector) return;\n" +
                            "    window.__jaltanex_inspector = true;\n" +
                            "    function handler(e) {\n" +
                            "        e.preventDefault(); e.stopPropagation();\n" +
                            "        var t = e.target;\n" +
                            "        alert('Inspected Element:\\nTag: <' + t.tagName.toLowerCase() + '>\\nID: ' + (t.id || 'none') + '\\nClass: ' + (t.className || 'none') + '\\nText: ' + (t.innerText ? t.innerText.substring(0, 100) : 'none'));\n" +
                            "        document.removeEventListener('click', handler, true);\n" +
                            "        window.__jaltanex_inspector = false;\n" +
                            "    }\n" +
                            "    document.addEventListener('click', handler, true);\n" +
                            "})();"
                    wv.evaluateJavascript(js, null)
                }
                // The hint toast appears even when no inspected tab was found.
                Toast.makeText(payload as MainActivity, "Tap an element on your target page!", Toast.LENGTH_LONG).show()
            }
            2 -> {
                val bridge = target as DevToolsBridge
                val webView = bridge.getActiveWebView()
                if (webView != null) {
                    // The payload is raw script from the devtools page, and its result goes to
                    // ScriptResultCallback with code 0.
                    webView.evaluateJavascript(payload as String, ScriptResultCallback(bridge, 0))
                }
            }
            3 -> {
                (payload as MainActivity).disconnectVpn()
                (target as VpnBridge).getVpnWebView().evaluateJavascript("onVpnStatusChanged(false, '', '')", null)
            }
            4 -> {
                (payload as MainActivity).activateTab(target as BrowserTab)
            }
            6 -> (payload as ResourcesCompat.FontCallback).onFontRetrieved(target as Typeface)
        }
    }
}

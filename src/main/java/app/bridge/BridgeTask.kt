/*
 * Runs one of two jobs and hands the result back to the UI thread or to a page. Mode 0 downloads a
 * URL as UTF-8 text with the given user agent and passes it to a DevToolsBridge through
 * BridgeUiAction kind 0. If that fails, it passes a comment-style message instead. Mode 1
 * normalizes a proxy address and installs it as the WebView proxy override where the platform
 * supports it. It then records the state on MainActivity and reports it to the VPN page script.
 * The public constructor that is called fixes the mode.
 */
package app.bridge

import android.widget.Toast
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import com.jaltanex.browser.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class BridgeTask private constructor(
    val mode: Int,
    val activity: MainActivity,
    val url: String,
    val extra: String,
    val target: Any
) : Runnable {

    // Mode 0: fetch resource content (DevToolsBridge)
    constructor(url: String, extra: String, activity: MainActivity, target: DevToolsBridge)
        : this(0, activity, url, extra, target)

    // Mode 1: set up VPN proxy (VpnBridge)
    constructor(activity: MainActivity, url: String, extra: String, target: VpnBridge)
        : this(1, activity, url, extra, target)

    override fun run() {
        when (mode) {
            0 -> {
                val userAgent = extra
                var content = ""
                try {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    // Both timeouts are 6 seconds, so a stalled server ends in the catch branch
                    // instead of blocking without limit.
                    conn.connectTimeout = 6000
                    conn.readTimeout = 6000
                    conn.requestMethod = "GET"
                    conn.setRequestProperty("User-Agent", userAgent)
                    content = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } catch (e: Exception) {
                    // On failure the viewer still receives a string: for example, a timeout
                    // becomes two comment lines giving the error message and the URL.
                    content = "/* Could not load resource content: ${e.message} */\n/* Source URL: $url */"
                }
                // BridgeUiAction kind 0 truncates this text and injects it into the devtools
                // viewer.
                activity.runOnUiThread(BridgeUiAction(0, content, target as DevToolsBridge))
            }
            else -> {
                // mode 1 – VPN
                activity.activeLocation = url
                // In this mode the url argument is the location label, which is stored as
                // activeLocation before any proxy work. The extra argument is the proxy address.
                val hostPort = url
                var parsed = extra
                // A blank proxy string falls back to a fixed SOCKS5 default.
                if (parsed.isBlank()) {
                    parsed = "socks5://203.0.113.10:9050"
                }
                if (WebViewFeature.isFeatureSupported("PROXY_OVERRIDE")) {
                    val finalUrl = when {
                        parsed.startsWith("socks5://") -> parsed.replace("socks5://", "socks://")
                        parsed.startsWith("socks4://") -> parsed.replace("socks4://", "socks://")
                        parsed.startsWith("socks://") ||
                        parsed.startsWith("http://") ||
                        parsed.startsWith("https://") -> parsed
                        else -> "http://$parsed"
                    }
                    val cfg = ProxyConfig.Builder().addProxyRule(finalUrl).build()
                    val exec = ThreadDispatcher(1)
                    // The override is applied asynchronously, and VpnNotifier is passed as the
                    // completion listener run through the ThreadDispatcher executor.
                    ProxyController.getInstance().setProxyOverride(cfg, exec, VpnNotifier(activity, -1L, finalUrl))
                    // vpnEnabled and activeProxy are set as soon as the override is requested, not
                    // when the listener fires.
                    activity.vpnEnabled = true
                    activity.activeProxy = finalUrl
                } else {
                    // On unsupported systems vpnEnabled keeps its previous value, and the page is
                    // still notified below.
                    Toast.makeText(activity, "VPN not supported on this Android system version.", Toast.LENGTH_SHORT).show()
                }
                val script = "onVpnStatusChanged(${activity.vpnEnabled}, ${JSONObject.quote(hostPort)}, ${JSONObject.quote(parsed)})"
                (target as VpnBridge).getVpnWebView().evaluateJavascript(script, null)
            }
        }
    }
}

package app.bridge

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.jaltanex.browser.MainActivity
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

class DevToolsBridge(
    val activity: MainActivity,
    @JvmField val devToolsWebView: WebView
) {
    /**
     * Returns null when no tab matches inspectedTabId, and the runnables then skip injection.
     */
    fun getActiveWebView(): WebView? {
        val tab = activity.tabs.firstOrNull { it.id == activity.inspectedTabId }
        return tab?.webView
    }

    @JavascriptInterface
    fun applyCss(css: String) {
        if (!isTrustedCaller()) return
        activity.runOnUiThread(WebScriptRunnable(css, this, activity, 3))
    }

    @JavascriptInterface
    fun applyDom(html: String) {
        if (!isTrustedCaller()) return
        activity.runOnUiThread(WebScriptRunnable(this, activity, html))
    }

    fun isTrustedCaller(): Boolean {
        val tab = activity.tabs.find { it.webView == devToolsWebView }
        // The tab record's URL is preferred. When it is missing or empty, the live WebView URL is
        // read instead.
        val url = tab?.url?.takeIf { it.isNotEmpty() } ?: currentDevToolsUrl()
        val isTrusted = url.startsWith("file://") &&
                url.contains("devtools.html", false)
        if (!isTrusted) {
            Log.e("JaltanexDevTools", "isTrustedCaller failed! URL is: $url")
        }
        return isTrusted
    }

    private fun currentDevToolsUrl(): String {
        // JavaScript interface calls arrive off the UI thread, while WebView.url must be read on
        // it. So the read is posted there and awaited for up to 2 seconds. A timeout or any error
        // yields an empty string, which fails the trust check.
        val task = FutureTask<String> { devToolsWebView.url ?: "" }
        activity.runOnUiThread(task)
        return try {
            task.get(2, TimeUnit.SECONDS)
        } catch (e: Exception) {
            ""
        }
    }

    @JavascriptInterface
    fun executeJs(code: String) {
        if (!isTrustedCaller()) return
        activity.runOnUiThread(BridgeUiAction(this, code, 2))
    }

    @JavascriptInterface
    fun fetchResourceContent(url: String) {
        if (!isTrustedCaller()) return
        activity.runOnUiThread(WebScriptRunnable(url, this, activity, 0))
    }

    @JavascriptInterface
    fun requestCss() {
        if (!isTrustedCaller()) return
        // PageQueryRunnable codes used by these four methods: 0 for sources, 1 for DOM, 2 for info
        // and 3 for CSS.
        activity.runOnUiThread(PageQueryRunnable(this, 3))
    }

    @JavascriptInterface
    fun requestDom() {
        if (!isTrustedCaller()) return
        activity.runOnUiThread(PageQueryRunnable(this, 1))
    }

    @JavascriptInterface
    fun requestInfo() {
        if (!isTrustedCaller()) return
        activity.runOnUiThread(PageQueryRunnable(this, 2))
    }

    @JavascriptInterface
    fun requestSources() {
        if (!isTrustedCaller()) return
        activity.runOnUiThread(PageQueryRunnable(this, 0))
    }

    @JavascriptInterface
    fun setViewport(spec: String) {
        if (!isTrustedCaller()) return
        activity.runOnUiThread(WebScriptRunnable(spec, this, activity, 2))
    }

    @JavascriptInterface
    fun startInspect() {
        if (!isTrustedCaller()) return
        activity.runOnUiThread(BridgeUiAction(this, activity, 1))
    }
}

package app.bridge

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.jaltanex.browser.MainActivity

class VpnBridge(
	val activity: MainActivity,
	val vpnWv: WebView
) {

	fun getVpnWebView(): WebView = vpnWv

	fun isTrustedCaller(): Boolean {
		// The URL is read again on each call, so it reflects navigation since the bridge was
		// created.
		val tab = activity.tabs.find { it.webView == vpnWv }
		val url = tab?.url ?: ""

		// Refuse calls from a WebView that has no tab, or whose tab has no URL yet.
		if (url.isEmpty()) return false

		// The vpn.html check is case-sensitive.
		val isTrusted = url.startsWith("file://") && url.contains("vpn.html", false)
		if (!isTrusted) Log.e("NovaVPN", "isTrustedCaller failed! URL is: $url")

		return isTrusted
	}

	@JavascriptInterface
	fun isVpnConnected(): Boolean {
		if (!isTrustedCaller()) return false
		return activity.vpnEnabled
	}

	@JavascriptInterface
	fun getActiveProxy(): String {
		if (!isTrustedCaller()) return ""
		return activity.activeProxy ?: ""
	}

	@JavascriptInterface
	fun getActiveLocation(): String {
		if (!isTrustedCaller()) return ""
		return activity.activeLocation ?: ""
	}

	@JavascriptInterface
	fun connect(proxyUrl: String, location: String) {
		if (!isTrustedCaller()) return
		activity.runOnUiThread(BridgeTask(activity, location, proxyUrl, this))
	}

	@JavascriptInterface
	fun disconnect() {
		if (!isTrustedCaller()) return
		activity.runOnUiThread(BridgeUiAction(3, activity, this))
	}

}

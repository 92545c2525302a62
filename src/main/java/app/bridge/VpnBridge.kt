package app.bridge

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.jaltanex.browser.MainActivity
import k0.l_2

class VpnBridge(
	val activity: MainActivity,
	val vpnWv: WebView
) {

	fun isTrustedCaller(): Boolean {
		val tab = activity.tabs.find { it.webView == vpnWv }
		val url = tab?.url ?: ""

		// Allow calls before a tab with a URL is attached to this WebView.
		if (url.isEmpty()) return true

		val isTrusted = l_2.u0(url, "file://") && l_2.f0(url, "vpn.html", false)
		if (!isTrusted) Log.e("NovaVPN", "isTrustedCaller failed! URL is: $url")

		return isTrusted
	}

	@JavascriptInterface
	fun isVpnConnected(): Boolean {
		if (!isTrustedCaller()) return false
		return activity.vpnConnected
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
		activity.runOnUiThread(VpnConnectTask(activity, location, proxyUrl, this))
	}

	@JavascriptInterface
	fun disconnect() {
		if (!isTrustedCaller()) return
		activity.runOnUiThread(VpnDisconnectTask(3, activity, this))
	}

}

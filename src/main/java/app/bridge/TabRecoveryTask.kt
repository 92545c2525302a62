/*
 * A Runnable posted to the UI thread that does one of two jobs, chosen by which constructor built
 * it. The first job records a tab's page-at-top state. The second replaces a tab's WebView after
 * its renderer is gone. That recovery path counts crashes that come close together and sends the
 * tab home on the third. It then builds a fresh JaltanexWebView with fixed settings, attaches it
 * to webContainer, wires it through setupTabWebView and reloads the tab's URL.
 */
package app.bridge

import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import com.jaltanex.browser.MainActivity
import com.jaltanex.browser.JaltanexWebView

class TabRecoveryTask : Runnable {

	// 0 = store the page scroll state of a tab, 1 = recreate a WebView whose renderer died
	val mode: Int
	val activity: MainActivity
	/**
	 * Holds a PlaybackBridge in mode 0 and a WebView in mode 1; run casts it according to mode, so
	 * the two must match.
	 */
	val target: Any
	// Mode 0: the page is at its top. Mode 1: the renderer crashed (false: it ran out of memory)
	val flag: Boolean

	constructor(activity: MainActivity, bridge: PlaybackBridge, atTop: Boolean) {
		mode = 0
		this.activity = activity
		this.target = bridge
		this.flag = atTop
	}

	constructor(activity: MainActivity, didCrash: Boolean, webView: WebView) {
		mode = 1
		this.activity = activity
		this.flag = didCrash
		this.target = webView
	}

	override fun run() {
		when (mode) {
			0 -> {
				val bridge = target as PlaybackBridge
				activity.pageAtTopStates[bridge.tabId] = flag
				// Only the visible tab drives the swipe-refresh gate; background tabs keep their
				// state in pageAtTopStates alone.
				if (bridge.tabId == activity.currentTabId) {
					activity.swipeRefresh.webViewAtTop = flag
				}
			}
			else -> {
				val webView = target as WebView
				try {
					// The tab is matched by WebView identity, so if the view was already replaced
					// or the tab is gone, nothing happens.
					val tab = activity.tabs.find { it.webView == webView } ?: return
					val now = System.currentTimeMillis()
					// Crashes within 10 seconds of each other count as a series
					if (now - tab.lastCrashTime < 10000L) {
						tab.crashCount = tab.crashCount + 1
					} else {
						tab.crashCount = 1
					}
					tab.lastCrashTime = now
					// The old view is detached before destroy, and a failing destroy is swallowed
					// so recovery still continues.
					activity.webContainer.removeView(tab.webView)
					try {
						tab.webView.destroy()
					} catch (e: Exception) {
					}
					if (tab.crashCount > 2) {
						// Resetting the count means the next crash, however soon, starts a new
						// series at 1.
						tab.crashCount = 0
						tab.url = activity.homeUrl()
						Toast.makeText(activity, "Webpage crashed repeatedly. Returning home.", Toast.LENGTH_LONG).show()
					}

					val view = JaltanexWebView(activity)
					view.setOverScrollMode(View.OVER_SCROLL_NEVER)
					view.setVerticalScrollBarEnabled(false)
					view.setHorizontalScrollBarEnabled(false)
					view.settings.setJavaScriptEnabled(true)
					view.settings.setDomStorageEnabled(true)
					view.settings.setLoadWithOverviewMode(true)
					view.settings.setUseWideViewPort(true)
					view.settings.setSupportZoom(true)
					view.settings.setBuiltInZoomControls(true)
					view.settings.setDisplayZoomControls(false)
					view.settings.setAllowFileAccess(true)
					view.settings.setAllowContentAccess(true)
					view.settings.setDatabaseEnabled(true)
					view.settings.setMediaPlaybackRequiresUserGesture(false)
					view.settings.setJavaScriptCanOpenWindowsAutomatically(true)
					view.settings.setSupportMultipleWindows(true)
					view.settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)
					view.settings.setCacheMode(WebSettings.LOAD_DEFAULT)
					view.setLayerType(if (!activity.useSoftwareRendering()) View.LAYER_TYPE_HARDWARE else View.LAYER_TYPE_SOFTWARE, null)
					view.setLayoutParams(FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
					view.setVerticalScrollBarEnabled(false)
					view.setHorizontalScrollBarEnabled(false)

					// The tab must point at the new view before setupTabWebView(tab) runs, since
					// that call receives the tab.
					tab.webView = view
					activity.webContainer.addView(view)
					activity.setupTabWebView(tab)
					view.loadUrl(tab.url)
					// A recovered background tab is hidden so its new view does not show over the
					// current tab in the shared container.
					if (tab.id != activity.currentTabId) {
						view.setVisibility(View.GONE)
					}
					// No toast is shown when the tab now sits on the home page, which includes the
					// repeated-crash case that already showed its own message.
					if (tab.url == activity.homeUrl()) return

					val message = if (flag) "Tab crashed \u2014 reloaded" else "Tab ran out of memory \u2014 reloaded"
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
				} catch (e: Exception) {
					// If any step of recovery throws, the fallback is to reload whatever WebView
					// is current, and errors there are ignored too.
					try {
						activity.currentWebView()?.reload()
					} catch (e: Exception) {
					}
				}
			}
		}
	}

}

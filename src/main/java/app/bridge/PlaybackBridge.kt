/*
 * Exposes two JavaScript-callable methods for one tab's WebView. Each looks up the tab by tabId on
 * every call and returns silently if the tab, its URL or a parsable host is missing. Work is
 * posted to the UI thread only when the host ends in youtube.com or youtu.be: playback details go
 * to MediaNotificationUpdater, and the at-top flag goes to TabRecoveryTask.
 */
package app.bridge

import android.net.Uri
import android.webkit.JavascriptInterface
import com.jaltanex.browser.MainActivity

// Bridge for YouTube media state and page scroll state.
class PlaybackBridge(val activity: MainActivity, @JvmField val tabId: Int) {

	@JavascriptInterface
	fun updatePlayback(title: String, isPlaying: Boolean, currentTime: Double, duration: Double) {
		// Only act for YouTube hosts
		val targetTab = activity.tabs.find { it.id == tabId } ?: return
		val url = targetTab.url ?: return
		val host = try { Uri.parse(url).host } catch (e: Exception) { null } ?: return
		// The suffix match accepts subdomains, so for example m.youtube.com passes.
		if (!host.endsWith("youtube.com") && !host.endsWith("youtu.be")) return

		// JavascriptInterface calls arrive off the main thread, so the UI update is posted with
		// runOnUiThread.
		activity.runOnUiThread(MediaNotificationUpdater(activity, title, isPlaying, currentTime, duration, this))
	}

	@JavascriptInterface
	fun setPageScrollState(atTop: Boolean) {
		// Only act for YouTube hosts
		val targetTab = activity.tabs.find { it.id == tabId } ?: return
		val url = targetTab.url ?: return
		val host = try { Uri.parse(url).host } catch (e: Exception) { null } ?: return
		if (!host.endsWith("youtube.com") && !host.endsWith("youtu.be")) return

		activity.runOnUiThread(TabRecoveryTask(activity, this, atTop))
	}

}

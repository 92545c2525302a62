package app.bridge

import android.net.Uri
import android.webkit.JavascriptInterface
import com.jaltanex.browser.MainActivity
import k0.l_2

// Bridge for YouTube media state and page scroll state.
class PlaybackBridge(val activity: MainActivity, val tabId: Int) {

	@JavascriptInterface
	fun updatePlayback(title: String, isPlaying: Boolean, currentTime: Double, duration: Double) {
		// Only act for YouTube hosts
		val targetTab = activity.tabs.find { it.id == tabId } ?: return
		val url = targetTab.url ?: return
		val host = try { Uri.parse(url).host } catch (e: Exception) { null } ?: return
		if (!l_2.g0(host, "youtube.com") && !l_2.g0(host, "youtu.be")) return

		activity.runOnUiThread(PlaybackUpdateTask(activity, title, isPlaying, currentTime, duration, this))
	}

	@JavascriptInterface
	fun setPageScrollState(isPlaying: Boolean) {
		// Only act for YouTube hosts
		val targetTab = activity.tabs.find { it.id == tabId } ?: return
		val url = targetTab.url ?: return
		val host = try { Uri.parse(url).host } catch (e: Exception) { null } ?: return
		if (!l_2.g0(host, "youtube.com") && !l_2.g0(host, "youtu.be")) return

		activity.runOnUiThread(TabRecoveryTask(activity, this, isPlaying))
	}

}

/*
 * One Runnable type for two deferred jobs chosen by mode: mode 0 sets the activity's orientation
 * from the shape of the view returned by findVideoView, and any other mode shows a download
 * failure toast and then calls the download manager's listener. The untyped fields are cast
 * differently per mode, so the caller must pass the matching types.
 */
package app.bridge

import android.content.Context
import android.content.pm.ActivityInfo
import android.view.View
import android.widget.Toast

import com.jaltanex.browser.MainActivity

import kotlin.jvm.internal.Ref

class DeferredTask(val context: Any, val value: Any, val target: Any, val mode: Int) : Runnable {

	private fun pollResize() {
		val flag = this.context as Ref.BooleanRef
		if (flag.element) return
		val v = this.value as View? ?: return
		// The flag is set before the lookup, so the orientation is decided at most once per flag
		// even if the task is posted again.
		flag.element = true
		
		val activity = this.target as MainActivity
		val av = activity.findVideoView(v)
		if (av != null) {
			val w = av.width
			val h = av.height
			if (w > 0 && h > 0) {
				// Taller than wide, e.g. 720x1280, locks portrait; square or wider goes to sensor
				// landscape, as does a missing or zero-sized view below.
				if (h > w) {
					activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				} else {
					activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
				}
				return
			}
		}
		activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
	}

	private fun showDownloadError() {
		val ctx = this.context as Context
		val errorMsg = (this.value as Exception).message
		Toast.makeText(ctx, "Download failed: $errorMsg", Toast.LENGTH_SHORT).show()
		val dm = this.target as DownloadManager
		dm.listener?.invoke()
	}

	override fun run() {
		when (this.mode) {
			0 -> this.pollResize()
			else -> this.showDownloadError()
		}
	}
}

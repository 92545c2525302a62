/*
 * A Runnable that does one of two jobs depending on mode. Mode 1 treats target as MainActivity and
 * shows value as a zoom percentage on the badge. Every other mode treats target as a FontCallback
 * and reports a failure with value as the reason code.
 */
package app.ui

import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.jaltanex.browser.MainActivity

class UiTask(val target: Any, val value: Int, val mode: Int) : Runnable {

    override fun run() {
        when (mode) {
            1 -> {
                val activity = target as MainActivity
                // The pending hider is removed first, so repeated zoom steps keep the badge
                // visible until 1500 ms after the last one.
                activity.handler.removeCallbacks(activity.zoomBadgeHider)
                activity.zoomOverlayBadge.text = "$value%"
                if (activity.zoomOverlayBadge.visibility != View.VISIBLE) {
                    activity.zoomOverlayBadge.alpha = 0f
                    activity.zoomOverlayBadge.visibility = View.VISIBLE
                    activity.zoomOverlayBadge.animate().alpha(1f).setDuration(100L).start()
                } else {
                    activity.zoomOverlayBadge.alpha = 1f
                }
                // Hide the zoom badge again after a short delay
                activity.handler.postDelayed(activity.zoomBadgeHider, 1500L)
            }
            else -> {
                val callback = target as ResourcesCompat.FontCallback
                callback.onFontRetrievalFailed(value)
            }
        }
    }
}

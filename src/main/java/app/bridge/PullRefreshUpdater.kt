/*
 * Sets the pull-to-refresh indicator for one frame: while refreshing, scale grows from 0.4 at
 * offset 0 to 1.0 at offset 1 and the icon turns up to 160 degrees; otherwise the indicator fades
 * and shrinks over 180 ms.
 */
package app.bridge

import com.jaltanex.browser.MainActivity

class PullRefreshUpdater(
    private val refreshing: Boolean,
    private val offset: Float,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        if (refreshing) {
            val scale = 0.4f + 0.6f * offset
            // Cancelling first keeps a running hide animation from overriding these values.
            activity.pullRefreshIndicator.animate().cancel()
            activity.pullRefreshIndicator.scaleX = scale
            activity.pullRefreshIndicator.scaleY = scale
            activity.pullRefreshIndicator.alpha = util.ActivityHolder.clamp(offset)
            activity.pullRefreshIcon.rotation = 160f * offset
        } else {
            activity.pullRefreshIndicator.animate().alpha(0f).scaleX(0.4f).scaleY(0.4f).setDuration(180).start()
            activity.pullRefreshIcon.rotation = 0f
        }
    }
}

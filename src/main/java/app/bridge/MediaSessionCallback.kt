/*
 * Translates media session buttons and transport commands into action strings for
 * MediaPlaybackService.handleAction, with skip next and previous mapped to the same forward and
 * rewind actions. Seeking is the exception. It sets the service's position directly and reaches
 * the tab's page either through the live activity or, when none is held, through a broadcast.
 */
package app.bridge

import android.content.Intent
import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import com.jaltanex.browser.MediaPlaybackService
import util.ActivityHolder

class MediaSessionCallback(private val service: MediaPlaybackService) : MediaSessionCompat.Callback() {

    override fun onCustomAction(action: String?, extras: Bundle?) {
        // Only the two custom ten-second actions are known; any other action name returns without
        // doing anything.
        val intentAction = when (action) {
            "ACTION_REWIND_10" -> "com.jaltanex.browser.action.REWIND"
            "ACTION_FORWARD_10" -> "com.jaltanex.browser.action.FAST_FORWARD"
            else -> return
        }
        service.handleAction(intentAction)
    }

    override fun onFastForward() {
        service.handleAction("com.jaltanex.browser.action.FAST_FORWARD")
    }

    override fun onPause() {
        service.handleAction("com.jaltanex.browser.action.PAUSE")
    }

    override fun onPlay() {
        service.handleAction("com.jaltanex.browser.action.PLAY")
    }

    override fun onRewind() {
        service.handleAction("com.jaltanex.browser.action.REWIND")
    }

    override fun onSeekTo(pos: Long) {
        service.position = pos
        // Position arrives in milliseconds and is passed on in seconds, so 90500 becomes 90.5.
        val activity = ActivityHolder.current()
        if (activity != null) {
            activity.runOnUiThread(MediaSeekTask(service.tabId, activity, pos.toDouble() / 1000.0))
        } else {
            // Without an activity, the seek goes out as a broadcast limited to this app's package,
            // carrying the tab id and the position still in milliseconds.
            val intent = Intent("com.jaltanex.browser.action.CONTROL_WEBVIEW").apply {
                setPackage(service.packageName)
                putExtra("extra_control", "seek")
                putExtra("extra_seek_position", pos)
                putExtra("extra_tab_id", service.tabId)
            }
            service.sendBroadcast(intent)
        }
        // The notification is refreshed on both paths so it shows the new position.
        service.updateNotification()
    }

    override fun onSkipToNext() {
        service.handleAction("com.jaltanex.browser.action.FAST_FORWARD")
    }

    override fun onSkipToPrevious() {
        service.handleAction("com.jaltanex.browser.action.REWIND")
    }

    override fun onStop() {
        service.handleAction("com.jaltanex.browser.action.STOP")
    }
}

/*
 * Checks background media control. A playback report through a tab's "JaltanexPlayback" bridge on
 * a youtube.com page starts MediaPlaybackService, whose foreground notification and media session
 * mirror the report. Commands arriving from the notification, the session callback or a
 * CONTROL_WEBVIEW broadcast run as scripts in the tab that reported, even after another tab is
 * brought forward. startedService() takes the intent the activity queued, so the bridge call must
 * come first. Reports from other sites start no service.
 */
package com.jaltanex.browser

import android.app.Notification
import android.content.Intent
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import app.bridge.MediaSessionCallback
import app.bridge.PlaybackBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val application get() = RuntimeEnvironment.getApplication()

    /** Starts the service with the intent the page's bridge call sent, as the system would. */
    private fun startedService(): MediaPlaybackService {
        val intent = shadowOf(application).nextStartedService
        // Drives the service through create and startCommand with the queued intent, as the system
        // would after the bridge call.
        return Robolectric.buildService(MediaPlaybackService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun notificationOf(service: MediaPlaybackService): Notification = shadowOf(service).lastForegroundNotification

    private fun sessionOf(service: MediaPlaybackService): MediaSessionCompat =
        MediaPlaybackService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }.get(service) as MediaSessionCompat

    @Test
    fun playbackOnAYouTubeTabShowsTheNotificationAndItsPauseReachesThePage() {
        val activity = launch()
        val tab = activity.openTab("https://www.youtube.com/watch?v=abc")
        bridge<PlaybackBridge>(tab, "JaltanexPlayback").updatePlayback("Song", true, 12.5, 200.0)
        val service = startedService()

        val notification = notificationOf(service)
        assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Playing in background", notification.extras.getString(Notification.EXTRA_TEXT))
        // The action at index 1 controls play and pause; while playing, its title is Pause.
        assertEquals("Pause", notification.actions[1].title)
        val state = sessionOf(service).controller.playbackState
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.state)
        // The bridge reports seconds and the session holds milliseconds: 12.5 * 1000 = 12500.
        assertEquals(12500L, state.position)

        // With tab 0 in front, the command must still reach the tab that reported playback, not
        // the current one.
        activity.activateTab(activity.tabs[0])
        // The action's saved intent goes straight to onStartCommand, the way a tap on the
        // notification action reaches the service.
        service.onStartCommand(shadowOf(notification.actions[1].actionIntent).savedIntent, 0, 2)
        assertTrue(lastScript(tab)!!.contains("m.pause()"))
        assertEquals("Paused", notificationOf(service).extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun aSessionSeekSetsTheTimeInThatTab() {
        val activity = launch()
        val tab = activity.openTab("https://m.youtube.com/watch?v=abc")
        bridge<PlaybackBridge>(tab, "JaltanexPlayback").updatePlayback("Song", true, 1.0, 200.0)
        val service = startedService()
        activity.activateTab(activity.tabs[0])
        // The session hands a controller's seek to the callback that the service set on it.
        MediaSessionCallback(service).onSeekTo(90500)
        // A seek of 90500 ms becomes currentTime = 90.5 seconds in that tab's script.
        assertTrue(lastScript(tab)!!.contains("currentTime = 90.5"))
    }

    @Test
    fun theControlBroadcastRunsItsScriptInTheNamedTab() {
        val activity = launch()
        val tab = activity.openTab("https://www.youtube.com/watch?v=abc")
        activity.activateTab(activity.tabs[0])
        // The broadcast names the tab by id and the control by name; "rewind" becomes a script
        // that moves currentTime back 10.
        activity.sendBroadcast(Intent("com.jaltanex.browser.action.CONTROL_WEBVIEW").setPackage(activity.packageName)
            .putExtra("extra_control", "rewind").putExtra("extra_tab_id", tab.id))
        idle()
        assertTrue(lastScript(tab)!!.contains("m.currentTime - 10"))
    }

    @Test
    fun playbackOnOtherSitesIsIgnored() {
        val activity = launch()
        val tab = activity.openTab("https://example.com/video")
        bridge<PlaybackBridge>(tab, "JaltanexPlayback").updatePlayback("Song", true, 1.0, 2.0)
        idle()
        // A report from example.com leaves the started-service queue empty.
        assertNull(shadowOf(application).nextStartedService)
    }

    @Test
    fun openMediaTabBringsThatTabForward() {
        // The controller is kept rather than using launch(), so a new intent can be delivered to
        // the running activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val tab = activity.openTab("https://www.youtube.com/watch?v=abc")
        activity.activateTab(activity.tabs[0])
        // OPEN_MEDIA_TAB with a tab id must make that tab current again.
        controller.newIntent(Intent(activity, MainActivity::class.java).setAction("com.jaltanex.browser.action.OPEN_MEDIA_TAB").putExtra("extra_tab_id", tab.id))
        assertEquals(tab.id, activity.currentTabId)
    }
}

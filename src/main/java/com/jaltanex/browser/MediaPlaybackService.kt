/*
 * Runs a foreground service that mirrors web page media in a media session and an ongoing
 * notification, and relays transport commands back to the page. Commands arrive as service intents
 * from the notification's pending intents, and as broadcasts to a receiver registered in onCreate.
 * Each command is sent to the activity held by ActivityHolder on its UI thread, or is broadcast to
 * this app's package when no activity is current. The title, isPlaying, position, duration and
 * tabId fields are the shared state read whenever metadata, playback state and the notification
 * are rebuilt. foregroundActive starts false and becomes true on the first update made while
 * playing; while it is false, an update without playback shuts the service down.
 */
package com.jaltanex.browser

import compat.ForegroundCompat
import app.bridge.MediaCommandTask
import app.bridge.MediaControlReceiver
import app.bridge.MediaSessionCallback
import util.ActivityHolder

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class MediaPlaybackService : Service() {

    /**
     * Created in onCreate and released in onDestroy; every access goes through ?. so calls made
     * while it is null do nothing.
     */
    private var mediaSession: MediaSessionCompat? = null
    var title: String = "Web Media"
    var isPlaying: Boolean = true
    var position: Long = 0
    var duration: Long = 0
    var tabId: Int = -1
    /**
     * Set true by any updateNotification call while isPlaying is true, and cleared only by
     * ACTION_STOP.
     */
    private var foregroundActive = false

    private val controlReceiver = MediaControlReceiver(this, 2)

    companion object {
        const val ACTION_PLAY = "com.jaltanex.browser.action.PLAY"
        const val ACTION_PAUSE = "com.jaltanex.browser.action.PAUSE"
        const val ACTION_STOP = "com.jaltanex.browser.action.STOP"
        const val ACTION_REWIND = "com.jaltanex.browser.action.REWIND"
        const val ACTION_FAST_FORWARD = "com.jaltanex.browser.action.FAST_FORWARD"
        const val ACTION_UPDATE_META = "com.jaltanex.browser.action.UPDATE_META"
    }

    override fun onCreate() {
        super.onCreate()
        ActivityHolder.register(this)

        val filter = IntentFilter().apply {
            addAction(ACTION_PLAY)
            addAction(ACTION_PAUSE)
            addAction(ACTION_STOP)
            addAction(ACTION_REWIND)
            addAction(ACTION_FAST_FORWARD)
            addAction(ACTION_UPDATE_META)
        }
        // RECEIVER_NOT_EXPORTED means only broadcasts from within this app reach the receiver.
        ContextCompat.registerReceiver(this, controlReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        mediaSession = MediaSessionCompat(this, "JaltanexMediaSession").apply {
            setCallback(MediaSessionCallback(this@MediaPlaybackService))
            isActive = true
        }
        // Publishes the defaults (playing, position 0, title "Web Media") so the session is not
        // empty before the first command.
        updatePlaybackState()
        updateMetadata()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground runs on every start, before the action is handled; Android 14 and later
        // go through the ForegroundCompat helper instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundCompat.start(this, buildNotification())
        } else {
            startForeground(2001, buildNotification())
        }
        if (intent != null) intent.action?.let { action ->
            when (action) {
                // Missing extras fall back to defaults, so an intent carrying only this action
                // resets tabId to -1 and isPlaying to true.
                ACTION_UPDATE_META -> {
                    title = intent.getStringExtra("extra_title") ?: "Web Media"
                    isPlaying = intent.getBooleanExtra("extra_is_playing", true)
                    position = intent.getLongExtra("extra_position", 0)
                    duration = intent.getLongExtra("extra_duration", 0)
                    tabId = intent.getIntExtra("extra_tab_id", -1)
                    updateNotification()
                }
                ACTION_PLAY, ACTION_PAUSE, ACTION_STOP, ACTION_REWIND, ACTION_FAST_FORWARD -> {
                    handleAction(action)
                }
            }
        }
        // If the process is killed, the service is not recreated.
        return START_NOT_STICKY
    }

    /**
     * STOP, FAST_FORWARD and REWIND send their own command and return without redrawing the
     * notification. PLAY and PAUSE only flip isPlaying, then fall through to the shared tail,
     * which sends play or pause and calls updateNotification.
     */
    fun handleAction(action: String) {
        when (action) {
            ACTION_PLAY -> isPlaying = true
            ACTION_PAUSE -> isPlaying = false
            ACTION_STOP -> {
                isPlaying = false
                // With this cleared, a later update that is not playing ends the service.
                // stopPlayback(false) below removes the notification but leaves the service
                // running.
                foregroundActive = false
                val activity = ActivityHolder.current()
                if (activity != null) {
                    activity.runOnUiThread(MediaCommandTask(tabId, activity, "pause"))
                } else {
                    // When no activity is current, setPackage limits this broadcast to this app.
                    val controlIntent = Intent("com.jaltanex.browser.action.CONTROL_WEBVIEW").apply {
                        setPackage(packageName)
                        putExtra("extra_control", "pause")
                        putExtra("extra_tab_id", tabId)
                    }
                    sendBroadcast(controlIntent)
                }
                stopPlayback(false)
                return
            }
            ACTION_FAST_FORWARD -> {
                val activity = ActivityHolder.current()
                if (activity != null) {
                    activity.runOnUiThread(MediaCommandTask(tabId, activity, "fastforward"))
                } else {
                    val controlIntent = Intent("com.jaltanex.browser.action.CONTROL_WEBVIEW").apply {
                        setPackage(packageName)
                        putExtra("extra_control", "fastforward")
                        putExtra("extra_tab_id", tabId)
                    }
                    sendBroadcast(controlIntent)
                }
                return
            }
            ACTION_REWIND -> {
                val activity = ActivityHolder.current()
                if (activity != null) {
                    activity.runOnUiThread(MediaCommandTask(tabId, activity, "rewind"))
                } else {
                    val controlIntent = Intent("com.jaltanex.browser.action.CONTROL_WEBVIEW").apply {
                        setPackage(packageName)
                        putExtra("extra_control", "rewind")
                        putExtra("extra_tab_id", tabId)
                    }
                    sendBroadcast(controlIntent)
                }
                return
            }
        }
        // Example: PAUSE sets isPlaying to false, so "pause" is sent, and updateNotification then
        // reposts only if foregroundActive is already true.
        val controlAction = if (isPlaying) "play" else "pause"
        val activity = ActivityHolder.current()
        if (activity != null) {
            activity.runOnUiThread(MediaCommandTask(tabId, activity, controlAction))
        } else {
            val controlIntent = Intent("com.jaltanex.browser.action.CONTROL_WEBVIEW").apply {
                setPackage(packageName)
                putExtra("extra_control", controlAction)
                putExtra("extra_tab_id", tabId)
            }
            sendBroadcast(controlIntent)
        }
        updateNotification()
    }

    private fun updateMetadata() {
        mediaSession?.setMetadata(MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Jaltanex Browser")
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
            .build())
    }

    /**
     * Example: a PAUSE after playing keeps foregroundActive true, so the paused notification is
     * reposted. After ACTION_STOP, a paused ACTION_UPDATE_META reaches stopPlayback(true) and the
     * service stops.
     */
    fun updateNotification() {
        if (isPlaying) foregroundActive = true
        if (!foregroundActive) {
            stopPlayback(true)
            return
        }
        // Reactivated here because stopPlayback deactivates the session.
        mediaSession?.isActive = true
        updateMetadata()
        updatePlaybackState()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundCompat.start(this, buildNotification())
        } else {
            startForeground(2001, buildNotification())
        }
    }

    private fun updatePlaybackState() {
        val stateValue = if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        // These two custom actions are added alongside the standard play, pause, stop and seek
        // flags.
        val rewindAction = PlaybackStateCompat.CustomAction.Builder(
            "ACTION_REWIND_10",
            "Rewind 10s",
            R.drawable.ic_media_rew
        ).build()
        val ffAction = PlaybackStateCompat.CustomAction.Builder(
            "ACTION_FORWARD_10",
            "Forward 10s",
            R.drawable.ic_media_ff
        ).build()
        // The position is the last value from ACTION_UPDATE_META; nothing here advances it, and
        // the speed is 1.0.
        mediaSession?.setPlaybackState(PlaybackStateCompat.Builder()
            .setState(stateValue, position, 1.0f)
            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or
                    PlaybackStateCompat.ACTION_PLAY or
                    PlaybackStateCompat.ACTION_PAUSE or
                    PlaybackStateCompat.ACTION_STOP or
                    PlaybackStateCompat.ACTION_SEEK_TO)
            .addCustomAction(rewindAction)
            .addCustomAction(ffAction)
            .build())
    }

    /**
     * Cancels notification 2001, the id passed to startForeground, and drops foreground status.
     * stopSelf runs only when stopService is true.
     */
    private fun stopPlayback(stopService: Boolean) {
        isPlaying = false
        mediaSession?.isActive = false
        getSystemService(NotificationManager::class.java)?.cancel(2001)
        stopForeground(STOP_FOREGROUND_REMOVE)
        if (stopService) stopSelf()
    }

    private fun buildNotification(): Notification {
        val sessionToken = mediaSession?.sessionToken

        // FLAG_ACTIVITY_SINGLE_TOP reuses an instance already on top instead of stacking a new
        // one; the action and tab id tell MainActivity which tab to open.
        val contentIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            action = "com.jaltanex.browser.action.OPEN_MEDIA_TAB"
            putExtra("extra_tab_id", tabId)
        }
        val pendingContentIntent = PendingIntent.getActivity(
            this, 0, contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The Play and Pause buttons both use request code 1, and the other buttons use 2 to 4.
        val playPauseAction = if (isPlaying) {
            NotificationCompat.Action(android.R.drawable.ic_media_pause, "Pause",
                PendingIntent.getService(this, 1,
                    Intent(this, MediaPlaybackService::class.java).apply { action = ACTION_PAUSE },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        } else {
            NotificationCompat.Action(android.R.drawable.ic_media_play, "Play",
                PendingIntent.getService(this, 1,
                    Intent(this, MediaPlaybackService::class.java).apply { action = ACTION_PLAY },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        val rewAction = NotificationCompat.Action(
            R.drawable.ic_media_rew, "Rewind",
            PendingIntent.getService(this, 3,
                Intent(this, MediaPlaybackService::class.java).apply { action = ACTION_REWIND },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        val ffAction = NotificationCompat.Action(
            R.drawable.ic_media_ff, "Forward 10 seconds",
            PendingIntent.getService(this, 4,
                Intent(this, MediaPlaybackService::class.java).apply { action = ACTION_FAST_FORWARD },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        val closeAction = NotificationCompat.Action(
            android.R.drawable.ic_menu_close_clear_cancel, "Close media",
            PendingIntent.getService(this, 2,
                Intent(this, MediaPlaybackService::class.java).apply { action = ACTION_STOP },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

        // Actions are added as rewind, play/pause, fast forward, close, so compact indices 0, 1
        // and 2 pick the first three and leave close to the expanded view.
        val builder = NotificationCompat.Builder(this, "jaltanex_media_playback")
            .setContentTitle(title)
            .setContentText(if (isPlaying) "Playing in background" else "Paused")
            .setSubText("Jaltanex Browser")
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_notification))
            .setContentIntent(pendingContentIntent)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(rewAction)
            .addAction(playPauseAction)
            .addAction(ffAction)
            .addAction(closeAction)

        // Without a session token, the notification is built without MediaStyle.
        if (sessionToken != null) {
            builder.setStyle(androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(sessionToken)
                .setShowActionsInCompactView(0, 1, 2))
        }
        return builder.build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Removing the app's task stops playback and the service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        stopPlayback(true)
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // The notification is cancelled here as well, even when stopPlayback never ran.
        getSystemService(NotificationManager::class.java)?.cancel(2001)
        // unregisterReceiver throws if the receiver is not registered; the exception is ignored so
        // that teardown continues.
        try { unregisterReceiver(controlReceiver) } catch (_: Exception) {}
        mediaSession?.release()
        super.onDestroy()
    }
}

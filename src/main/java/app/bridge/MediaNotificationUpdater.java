/*
 * Sends a page's playback state to MediaPlaybackService as an UPDATE_META intent carrying the
 * title, the playing flag, position, duration and the bridge's tab id. From Android O it starts
 * the service as a foreground service, and before O with plain startService.
 */
package app.bridge;

import android.content.Intent;
import android.os.Build;

import com.jaltanex.browser.MainActivity;
import com.jaltanex.browser.MediaPlaybackService;

import androidx.core.content.ContextCompat;

public final class MediaNotificationUpdater implements Runnable {
    public final MainActivity activity;
    public final String title;
    public final boolean playing;
    public final double positionSeconds;
    public final double durationSeconds;
    public final PlaybackBridge bridge;

    public MediaNotificationUpdater(MainActivity activity, String title, boolean playing, double positionSeconds, double durationSeconds, PlaybackBridge bridge) {
        this.activity = activity;
        this.title = title;
        this.playing = playing;
        this.positionSeconds = positionSeconds;
        this.durationSeconds = durationSeconds;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(activity, MediaPlaybackService.class);
        intent.setAction("com.jaltanex.browser.action.UPDATE_META");
        intent.putExtra("extra_title", this.title);
        intent.putExtra("extra_is_playing", this.playing);
        // Seconds are sent to the service as milliseconds
        intent.putExtra("extra_position", (long) (this.positionSeconds * 1000));
        // The cast truncates: 183.7499 s becomes 183749 ms, and a NaN duration becomes 0.
        intent.putExtra("extra_duration", (long) (this.durationSeconds * 1000));
        intent.putExtra("extra_tab_id", this.bridge.tabId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(activity, intent);
        } else {
            activity.startService(intent);
        }
    }
}

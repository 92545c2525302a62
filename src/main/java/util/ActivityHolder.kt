package util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.os.Build
import com.jaltanex.browser.MainActivity

/**
 * Links the media service to the live browser activity.
 */
object ActivityHolder {

    /** Creates the channel that the media playback notification is posted to. */
    @JvmStatic
    fun register(service: Service) {
        // Notification channels exist only from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists keeps one channel, so repeat calls
            // add nothing.
            service.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel("jaltanex_media_playback", "Media playback", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    /** The MainActivity that is alive now, or null. */
    @JvmStatic
    fun current(): MainActivity? = MainActivity.instanceRef?.get()?.takeUnless { it.isFinishing || it.isDestroyed }

    /**
     * Limits to 0..1, for example 1.4f gives 1f and -0.2f gives 0f.
     */
    @JvmStatic
    fun clamp(x: Float): Float = x.coerceIn(0f, 1f)
}

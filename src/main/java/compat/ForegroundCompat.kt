package compat

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

object ForegroundCompat {

    /** Promotes the media service with its notification, naming the media playback type. */
    @JvmStatic
    fun start(service: Service, notification: Notification) {
        // A fixed id, so each call replaces the one posted notification and never adds a second.
        service.startForeground(2001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    }
}

/*
 * Reports a finished VPN connection with a toast and an ongoing notification. An instance made
 * with the activity first runs in mode 0, which only reposts a mode 1 copy to the UI thread. The
 * mode 1 copy shows the toast, creates the channel, builds the notification, stores its builder on
 * the activity and restarts the activity's notification refresher. The two public constructors
 * differ only in argument order, and that order picks the mode.
 */
package app.bridge

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.jaltanex.browser.MainActivity

class VpnNotifier private constructor(
    private val mode: Int,
    private val activity: MainActivity,
    private val latencyMs: Long,
    private val serverName: String
) : Runnable {
    constructor(activity: MainActivity, latencyMs: Long, serverName: String) : this(0, activity, latencyMs, serverName)

    constructor(latencyMs: Long, activity: MainActivity, serverName: String) : this(1, activity, latencyMs, serverName)

    override fun run() {
        // Mode 0 only hands the work over to the UI thread
        if (mode == 0) {
            activity.runOnUiThread(VpnNotifier(latencyMs, activity, serverName))
            return
        }

        // A latency of 0 or less adds no suffix, so 120 gives " (Latency: 120ms)" after the server
        // name while 0 gives the server name alone.
        val latencyStr = if (latencyMs > 0) " (Latency: ${latencyMs}ms)" else ""
        Toast.makeText(activity, "VPN Connected to: $serverName$latencyStr", Toast.LENGTH_SHORT).show()
        
        val displayName = activity.activeLocation ?: "Remote Server"
        
        // Notification logic
        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26, and the builder ignores the channel id
        // below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "jaltanex_vpn",
                "Nimbus VPN Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Notification for the Nimbus VPN connection status"
                setShowBadge(false)
            }
            notificationManager.createNotificationChannel(channel)
        }

        // Disconnect action
        val disconnectIntent = Intent("com.jaltanex.browser.action.DISCONNECT_VPN").apply {
            // Setting the package makes the disconnect broadcast explicit, so only receivers in
            // this app get it.
            setPackage(activity.packageName)
        }
        val disconnectPendingIntent = PendingIntent.getBroadcast(
            activity,
            0,
            disconnectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Tapping the notification brings the app to the front
        val openAppIntent = Intent(activity, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val openAppPendingIntent = PendingIntent.getActivity(
            activity,
            0,
            openAppIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(activity, "jaltanex_vpn")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("Nimbus VPN Connected")
            .setContentText("Securing traffic through $displayName")
            .setOngoing(true)
            .setContentIntent(openAppPendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Disconnect", disconnectPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
        
        activity.notificationBuilder = builder
        
        // The fixed id 2005 makes a later connection replace this notification instead of adding
        // another.
        notificationManager.notify(2005, builder.build())
        // Removing queued refresher callbacks before posting keeps repeated connections from
        // stacking extra refresher runs from here.
        activity.handler.removeCallbacks(activity.notificationRefresher)
        activity.handler.post(activity.notificationRefresher)
    }
}

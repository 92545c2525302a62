/*
 * A Runnable that reschedules itself on the activity's handler for two repeating jobs chosen by
 * mode. Mode 0 scrolls the current tab down one pixel every 25 ms while that tab's auto-scroll
 * flag is set. Mode 1, while the VPN is enabled, rewrites the speed text of notification 2005 and
 * of open vpn.html tabs every 1.5 s. Each loop stops by itself once its flag is false, since the
 * repost happens only while it holds.
 */
package app.bridge

import android.app.NotificationManager
import android.content.Context

import com.jaltanex.browser.MainActivity

import java.util.Locale

class ProgressTicker(val activity: MainActivity, val mode: Int) : Runnable {

    private fun advanceScroll() {
        val tab = activity.tabs.find { it.id == activity.currentTabId }
        // No current tab or the flag cleared ends the loop; 1 px per 25 ms is about 40 px a
        // second.
        if (tab != null && tab.isAutoScrolling) {
            tab.webView.scrollBy(0, 1)
            activity.handler.postDelayed(this, 25)
        }
    }

    private fun tickSpeedometer() {
        if (activity.vpnEnabled) {
            val builder = activity.notificationBuilder
            if (builder != null) {
                val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE)
                        as NotificationManager

                // Displayed speeds are randomly generated
                val downSpeed = 30.0 + Math.random() * 45.0
                // Math.random is in [0,1), so down falls from 30 up to under 75 and up from 8 up
                // to under 23.
                val upSpeed = 8.0 + Math.random() * 15.0

                // Locale.US keeps a dot as the decimal separator, e.g. 42.37 gives "42.4".
                val downText = String.format(Locale.US, "%.1f", downSpeed)
                val upText = String.format(Locale.US, "%.1f", upSpeed)

                builder
                    .setContentText("↓ $downText Mbps  ↑ $upText Mbps | Active Tunnel")
                manager.notify(2005, builder.build())

                for (vpnTab in activity.tabs) {
                    if (vpnTab.url.startsWith("file://") &&
                        vpnTab.url.contains("vpn.html", false)
                    ) {
                        // Calls the page's updateSpeeds if it is defined, else writes the
                        // downSpeed and upSpeed elements directly.
                        vpnTab.webView.evaluateJavascript(
                            "if (typeof updateSpeeds === 'function') { updateSpeeds('$downText', '$upText'); } " +
                                    "else { document.getElementById('downSpeed').innerText = '$downText Mbps'; " +
                                    "document.getElementById('upSpeed').innerText = '$upText Mbps'; }",
                            null
                        )
                    }
                }
            }
            // The repost happens even with no builder, so the loop lasts as long as vpnEnabled
            // stays true.
            activity.handler.postDelayed(this, 1500)
        }
    }

    override fun run() {
        when (this.mode) {
            0 -> this.advanceScroll()
            else -> this.tickSpeedometer()
        }
    }
}

/*
 * Exercises the VPN start page through its "JaltanexVpn" bridge. connect() takes a proxy URL and a
 * location name and, when the WebView reports support, applies a proxy override through
 * androidx.webkit. It then shows a notification and starts a speed ticker that updates both the
 * notification and the page. A DISCONNECT_VPN broadcast undoes all of this. The two shadows at the
 * end report support and complete overrides at once; without them, connect falls back to a toast
 * while still calling the page. The bridge answers only on the VPN page of an open tab.
 */
package com.jaltanex.browser

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import app.bridge.VpnBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class VpnTest {

    private fun vpnPage(activity: MainActivity): BrowserTab {
        // The VPN entry makes its new tab current, so the page is read back as the current tab.
        activity.menu(R.id.menuNewVpnTab)
        return activity.currentTab
    }

    private fun vpnNotification(activity: MainActivity) =
        shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(2005)

    @Test
    @Config(shadows = [ProxySupport::class, ImmediateProxyController::class], instrumentedPackages = ["androidx.webkit"])
    fun connectSetsTheProxyAndShowsTheNotificationWhileTheTickerRuns() {
        val activity = launch()
        val page = vpnPage(activity)
        val vpn = bridge<VpnBridge>(page, "JaltanexVpn")
        vpn.connect("socks5://127.0.0.1:1080", "Local")
        idle()

        assertEquals("socks://127.0.0.1:1080", ImmediateProxyController.lastRule)
        assertEquals("VPN Connected to: socks://127.0.0.1:1080", ShadowToast.getTextOfLatestToast())
        assertTrue(vpn.isVpnConnected())
        assertEquals("socks://127.0.0.1:1080", vpn.getActiveProxy())
        assertEquals("Local", vpn.getActiveLocation())
        // The speed ticker has refreshed the notification and the page once already.
        assertTrue(vpnNotification(activity).extras.getString("android.text")!!.endsWith("Mbps | Active Tunnel"))
        assertTrue(lastScript(page)!!.contains("updateSpeeds("))
    }

    @Test
    @Config(shadows = [ProxySupport::class, ImmediateProxyController::class], instrumentedPackages = ["androidx.webkit"])
    fun disconnectBroadcastCancelsTheNotificationStopsTheTickerAndTellsThePage() {
        val activity = launch()
        val page = vpnPage(activity)
        bridge<VpnBridge>(page, "JaltanexVpn").connect("socks5://127.0.0.1:1080", "Local")
        idle()
        assertNotNull(vpnNotification(activity))

        activity.sendBroadcast(Intent("com.jaltanex.browser.action.DISCONNECT_VPN").setPackage(activity.packageName))
        idle()
        assertNull(vpnNotification(activity))
        // After disconnect, the page is called with false and an empty location and proxy.
        assertEquals("onVpnStatusChanged(false, '', '')", lastScript(page))
        assertEquals("VPN Disconnected.", ShadowToast.getTextOfLatestToast())
        // Three more seconds of looper time would let a still-running ticker post again; an absent
        // notification and an unchanged script show that it stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(vpnNotification(activity))
        assertEquals("onVpnStatusChanged(false, '', '')", lastScript(page))
    }

    @Test
    fun withoutProxySupportTheToastSaysSoAndThePageIsStillTold() {
        val activity = launch()
        val page = vpnPage(activity)
        val vpn = bridge<VpnBridge>(page, "JaltanexVpn")
        vpn.connect("socks5://127.0.0.1:1080", "Local")
        assertEquals("VPN not supported on this Android system version.", ShadowToast.getTextOfLatestToast())
        // Without ProxySupport the page is still told: connected is false and the location and the
        // original socks5 URL are passed, while the location is kept.
        assertTrue(lastScript(page)!!.startsWith("onVpnStatusChanged(false, \"Local\", \"socks5:"))
        assertFalse(vpn.isVpnConnected())
        assertEquals("Local", vpn.getActiveLocation())
    }

    @Test
    fun theBridgeOnAnyOtherPageRefuses() {
        val activity = launch()
        // Sets the location directly so that a refused connect can be seen leaving it unchanged.
        activity.activeLocation = "Local"
        val other = activity.openTab("https://example.com/")
        val vpn = bridge<VpnBridge>(other, "JaltanexVpn")
        assertFalse(vpn.isVpnConnected())
        // Off the VPN page, the bridge reports not connected and an empty location even though one
        // is set.
        assertEquals("", vpn.getActiveLocation())
        vpn.connect("socks5://127.0.0.1:1080", "Elsewhere")
        assertEquals("Local", activity.activeLocation)

        // Nor does it on a WebView whose tab is gone.
        val closed = vpnPage(activity)
        val orphan = bridge<VpnBridge>(closed, "JaltanexVpn")
        // closeTab takes the tab's index; the bridge kept from before must then act as on any
        // other page.
        activity.closeTab(activity.tabs.indexOf(closed))
        assertEquals("", orphan.getActiveLocation())
        orphan.connect("socks5://127.0.0.1:1080", "Elsewhere")
        assertEquals("Local", activity.activeLocation)
    }
}

/** The WebView of the device reports proxy override support. */
@Implements(WebViewFeature::class)
class ProxySupport {
    /**
     * Robolectric calls this in place of WebViewFeature.isFeatureSupported; only PROXY_OVERRIDE is
     * reported, so other feature checks see false.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.PROXY_OVERRIDE
    }
}

/** A proxy controller that applies an override at once and reports it done. */
@Implements(ProxyController::class)
class ImmediateProxyController {
    companion object {
        /**
         * Static, so it carries over between tests in one process; each override sets it and each
         * clear resets it to null.
         */
        var lastRule: String? = null

        @JvmStatic
        @Implementation
        fun getInstance(): ProxyController = object : ProxyController() {
            override fun setProxyOverride(config: ProxyConfig, executor: Executor, listener: Runnable) {
                // Only the first rule's URL is recorded.
                lastRule = config.proxyRules.first().url
                // Hands the listener to the caller's executor right away, so one idle() is enough
                // for connect to see the override done.
                executor.execute(listener)
            }

            override fun clearProxyOverride(executor: Executor, listener: Runnable) {
                lastRule = null
                executor.execute(listener)
            }
        }
    }
}

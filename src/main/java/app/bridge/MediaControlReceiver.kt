/*
 * A BroadcastReceiver with three roles chosen by mode, always acting on the context given at
 * construction. Mode 0 turns a control broadcast into a JavaScript snippet run in a tab's WebView.
 * Mode 1 disconnects the VPN and tells open VPN pages. Other modes feed playback actions and track
 * metadata into MediaPlaybackService. The stored context must be a MainActivity for modes 0 and 1
 * and a MediaPlaybackService otherwise, or the casts fail.
 */
package app.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent

import com.jaltanex.browser.MainActivity
import com.jaltanex.browser.MediaPlaybackService

class MediaControlReceiver(val context: ContextWrapper, val mode: Int) : BroadcastReceiver() {

    private fun handleMedia(context: Context, intent: Intent?) {
        if (intent?.action == "com.jaltanex.browser.action.CONTROL_WEBVIEW") {
            val control = intent.getStringExtra("extra_control")
            val tabId = intent.getIntExtra("extra_tab_id", -1)
            val activity = context as MainActivity
            // -1, also the default when the extra is missing, picks the current tab; an id with no
            // matching tab falls through on the next line to currentWebView.
            val targetTab = if (tabId != -1) {
                activity.tabs.find { it.id == tabId }
            } else {
                activity.tabs.find { it.id == activity.currentTabId }
            }
            // With no WebView at all the broadcast is dropped.
            val wv = targetTab?.webView ?: activity.currentWebView() ?: return
            
            // Each snippet acts on the first video element, or the first audio element if there is
            // no video. Rewind and fastforward move 10 seconds, clamped at 0 and at the duration;
            // when duration is 0 or NaN the current time is the limit, so fastforward stays put.
            // next and prev try page handlers and known player buttons before a 10-second seek.
            // Unknown controls give null and run nothing.
            val js = when (control) {
                "play" -> "(function() { var m = document.querySelector('video') || document.querySelector('audio'); if (m) m.play(); })();"
                "pause", "stop" -> "(function() { var m = document.querySelector('video') || document.querySelector('audio'); if (m) m.pause(); })();"
                "rewind" -> "(function() { var m = document.querySelector('video') || document.querySelector('audio'); if (m) m.currentTime = Math.max(0, m.currentTime - 10); })();"
                "fastforward" -> "(function() { var m = document.querySelector('video') || document.querySelector('audio'); if (m) m.currentTime = Math.min(m.duration || m.currentTime, m.currentTime + 10); })();"
                "next" -> "(function() {\n    // 1. Media Session API skip if supported by page\n    if (navigator.mediaSession && navigator.mediaSession.metadata) {\n        try {\n            // Trigger next track handler if page set one\n            var nextHandler = navigator.mediaSession._handlers ? navigator.mediaSession._handlers['nexttrack'] : null;\n            if (nextHandler) { nextHandler(); return; }\n        } catch(e) {}\n    }\n    // 2. YouTube / YouTube Music\n    var ytNext = document.querySelector('.ytp-next-button') || document.querySelector('.next-button') || document.querySelector('button[aria-label=\"Next\"]');\n    if (ytNext) { ytNext.click(); return; }\n    \n    // 3. JioSaavn\n    var saavnNext = document.querySelector('#next') || document.querySelector('.controls #next') || document.querySelector('[data-action=\"next\"]');\n    if (saavnNext) { saavnNext.click(); return; }\n    \n    // 4. Spotify Web Player\n    var spotNext = document.querySelector('[data-testid=\"control-button-skip-forward\"]') || document.querySelector('button[aria-label=\"Next\"]');\n    if (spotNext) { spotNext.click(); return; }\n\n    // 5. Generic Audio/Video elements\n    var m = document.querySelector('video') || document.querySelector('audio');\n    if (m && isFinite(m.duration)) {\n        m.currentTime = Math.min(m.duration, m.currentTime + 10);\n    }\n})();"
                "prev" -> "(function() {\n    // 1. Media Session API skip if supported by page\n    if (navigator.mediaSession && navigator.mediaSession.metadata) {\n        try {\n            var prevHandler = navigator.mediaSession._handlers ? navigator.mediaSession._handlers['previoustrack'] : null;\n            if (prevHandler) { prevHandler(); return; }\n        } catch(e) {}\n    }\n    // 2. YouTube / YouTube Music\n    var ytPrev = document.querySelector('.ytp-prev-button') || document.querySelector('.previous-button') || document.querySelector('button[aria-label=\"Previous\"]');\n    if (ytPrev) { ytPrev.click(); return; }\n    \n    // 3. JioSaavn\n    var saavnPrev = document.querySelector('#previous') || document.querySelector('.controls #previous') || document.querySelector('[data-action=\"prev\"]');\n    if (saavnPrev) { saavnPrev.click(); return; }\n    \n    // 4. Spotify Web Player\n    var spotPrev = document.querySelector('[data-testid=\"control-button-skip-back\"]') || document.querySelector('button[aria-label=\"Previous\"]');\n    if (spotPrev) { spotPrev.click(); return; }\n\n    // 5. Generic Audio/Video elements\n    var m = document.querySelector('video') || document.querySelector('audio');\n    if (m) {\n        m.currentTime = Math.max(0, m.currentTime - 10);\n    }\n})();"
                "seek" -> {
                    // The extra is in milliseconds and currentTime wants seconds, e.g. 90500
                    // becomes 90.5; a missing extra seeks to 0.
                    val pos = intent.getLongExtra("extra_seek_position", 0) / 1000.0
                    "(function() { var m = document.querySelector('video') || document.querySelector('audio'); if (m) m.currentTime = $pos; })();"
                }
                else -> null
            }
            if (js != null) {
                wv.evaluateJavascript(js, null)
            }
        }
    }

    private fun onTrackUpdate(service: MediaPlaybackService, intent: Intent?) {
        if (intent != null) {
            val action = intent.action
            if (action != null) {
                // The five playback actions are passed by name to handleAction. UPDATE_META
                // overwrites all five fields before updateNotification, so missing extras reset
                // them: title "Web Media", playing true, position and duration 0, tab -1. Other
                // actions are ignored.
                when (action) {
                    "com.jaltanex.browser.action.PLAY", "com.jaltanex.browser.action.PAUSE", "com.jaltanex.browser.action.REWIND", "com.jaltanex.browser.action.FAST_FORWARD", "com.jaltanex.browser.action.STOP" -> {
                        service.handleAction(intent.action!!)
                    }
                    "com.jaltanex.browser.action.UPDATE_META" -> {
                        service.title = intent.getStringExtra("extra_title") ?: "Web Media"
                        service.isPlaying = intent.getBooleanExtra("extra_is_playing", true)
                        service.position = intent.getLongExtra("extra_position", 0)
                        service.duration = intent.getLongExtra("extra_duration", 0)
                        service.tabId = intent.getIntExtra("extra_tab_id", -1)
                        service.updateNotification()
                    }
                }
            }
        }
    }

    private fun onDisconnectVpn(activity: MainActivity, intent: Intent?) {
        if (intent?.action == "com.jaltanex.browser.action.DISCONNECT_VPN") {
            activity.disconnectVpn()
            for (tab in activity.tabs) {
                if (tab.url.startsWith("file://") && tab.url.contains("vpn.html", false)) {
                    tab.webView.evaluateJavascript("onVpnStatusChanged(false, '', '')", null)
                }
            }
        }
    }

    /**
     * The context parameter is unused; the stored one is passed on instead.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        // 0: web page media controls, 1: VPN disconnect, otherwise: playback service actions
        when (mode) {
            0 -> this.handleMedia(this.context, intent)
            1 -> this.onDisconnectVpn(this.context as MainActivity, intent)
            else -> this.onTrackUpdate(this.context as MediaPlaybackService, intent)
        }
    }
}

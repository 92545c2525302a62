/*
 * Carries out a named media command inside a tab's page by injecting JavaScript into its WebView.
 * run looks for the tab with the requested id, or for the current tab when the id is -1. If no tab
 * or WebView turns up, it uses the activity's current WebView, and it returns quietly when there
 * is none. The command string then picks a script. play, pause, stop, rewind and fastforward act
 * on the first video element, or on the first audio element if there is no video. next and prev
 * try page and site controls before falling back to a seek.
 */
package app.bridge;

import android.webkit.WebView;

import com.jaltanex.browser.BrowserTab;
import com.jaltanex.browser.MainActivity;

import java.util.Iterator;

/**
 * Sends a media command to a tab's page; state 0 is the only state.
 */
public final class MediaCommandTask implements Runnable {
    public final int state;
    public final int tabId;
    /**
     * Holds the MainActivity passed to the constructor; run casts it back.
     */
    public final Object target;
    /**
     * A command name; a string matching none of the cases leaves the page untouched.
     */
    public final Object action;

    public MediaCommandTask(int tabId, MainActivity target, String action) {
        this.state = 0;
        this.tabId = tabId;
        this.target = target;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (this.state) {
            case 0:
                int requestedId = this.tabId;
                MainActivity target = (MainActivity) this.target;
                Iterator it;
                BrowserTab tab;
                // Use the requested tab, or the current one when no id is given
                if (requestedId != -1) {
                    // The scan is linear and stops at the first tab whose id matches; tab stays
                    // null when nothing matches.
                    it = target.tabs.iterator();
                    tab = null;
                    while (it.hasNext()) {
                        BrowserTab candidate = (BrowserTab) it.next();
                        if (candidate.getId() == requestedId) {
                            tab = candidate;
                            break;
                        }
                    }
                } else {
                    it = target.tabs.iterator();
                    tab = null;
                    while (it.hasNext()) {
                        BrowserTab candidate = (BrowserTab) it.next();
                        if (candidate.getId() == target.currentTabId) {
                            tab = candidate;
                            break;
                        }
                    }
                }
                // Both a missing tab and a tab without a WebView fall back to the activity's
                // current WebView, so a stale id still acts on that view.
                WebView webView = tab != null ? tab.getWebView() : null;
                if (webView == null) {
                    webView = target.currentWebView();
                    if (webView == null) {
                        return;
                    }
                }
                String command = (String) this.action;
                switch (command) {
                    case "play":
                        // The || picks a video element before an audio element. The null callback
                        // drops the script's result, and a page with neither element is left
                        // unchanged.
                        webView.evaluateJavascript("(function() { var m = document.querySelector('video') || document.querySelector('audio'); if (m) m.play(); })();", null);
                        break;
                    case "pause":
                        webView.evaluateJavascript("(function() { var m = document.querySelector('video') || document.querySelector('audio'); if (m) m.pause(); })();", null);
                        break;
                    case "stop":
                        // stop only pauses, so the playback position is kept.
                        webView.evaluateJavascript("(function() { var m = document.querySelector('video') || document.querySelector('audio'); if (m) m.pause(); })();", null);
                        break;
                    case "rewind":
                        // Seeks back 10 seconds, clamped at zero: at 4.5 s the new time is max(0,
                        // -5.5) = 0.
                        webView.evaluateJavascript("(function() { var m = document.querySelector('video') || document.querySelector('audio'); if (m) m.currentTime = Math.max(0, m.currentTime - 10); })();", null);
                        break;
                    case "fastforward":
                        // Seeks forward 10 seconds without passing the duration: at 95 s of a 100
                        // s track, min(100, 105) = 100. When the duration is NaN or 0 the ||
                        // yields currentTime, so the position stays where it is.
                        webView.evaluateJavascript("(function() { var m = document.querySelector('video') || document.querySelector('audio'); if (m) m.currentTime = Math.min(m.duration || m.currentTime, m.currentTime + 10); })();", null);
                        break;
                    case "next":
                        // Tries in order a next-track handler stored on the page's media session
                        // object, then several site skip buttons, then a generic 10-second seek.
                        // That seek runs only when the duration is finite, so media without a
                        // finite length is not moved.
                        String nextJs = "(function() {\n    // 1. Media Session API skip if supported by page\n    if (navigator.mediaSession && navigator.mediaSession.metadata) {\n        try {\n            // Trigger next track handler if page set one\n            var nextHandler = navigator.mediaSession._handlers ? navigator.mediaSession._handlers['nexttrack'] : null;\n            if (nextHandler) { nextHandler(); return; }\n        } catch(e) {}\n    }\n    // 2. YouTube / YouTube Music\n    var ytNext = document.querySelector('.ytp-next-button') || document.querySelector('.next-button') || document.querySelector('button[aria-label=\"Next\"]');\n    if (ytNext) { ytNext.click(); return; }\n    \n    // 3. JioSaavn\n    var saavnNext = document.querySelector('#next') || document.querySelector('.controls #next') || document.querySelector('[data-action=\"next\"]');\n    if (saavnNext) { saavnNext.click(); return; }\n    \n    // 4. Spotify Web Player\n    var spotNext = document.querySelector('[data-testid=\"control-button-skip-forward\"]') || document.querySelector('button[aria-label=\"Next\"]');\n    if (spotNext) { spotNext.click(); return; }\n\n    // 5. Generic Audio/Video elements\n    var m = document.querySelector('video') || document.querySelector('audio');\n    if (m && isFinite(m.duration)) {\n        m.currentTime = Math.min(m.duration, m.currentTime + 10);\n    }\n})();";
                        webView.evaluateJavascript(nextJs, null);
                        break;
                    case "prev":
                        // Mirrors next, using the previous-track handler and back buttons. Its
                        // fallback seeks 10 seconds back, clamped at zero, and has no finiteness
                        // check.
                        String prevJs = "(function() {\n    // 1. Media Session API skip if supported by page\n    if (navigator.mediaSession && navigator.mediaSession.metadata) {\n        try {\n            var prevHandler = navigator.mediaSession._handlers ? navigator.mediaSession._handlers['previoustrack'] : null;\n            if (prevHandler) { prevHandler(); return; }\n        } catch(e) {}\n    }\n    // 2. YouTube / YouTube Music\n    var ytPrev = document.querySelector('.ytp-prev-button') || document.querySelector('.previous-button') || document.querySelector('button[aria-label=\"Previous\"]');\n    if (ytPrev) { ytPrev.click(); return; }\n    \n    // 3. JioSaavn\n    var saavnPrev = document.querySelector('#previous') || document.querySelector('.controls #previous') || document.querySelector('[data-action=\"prev\"]');\n    if (saavnPrev) { saavnPrev.click(); return; }\n    \n    // 4. Spotify Web Player\n    var spotPrev = document.querySelector('[data-testid=\"control-button-skip-back\"]') || document.querySelector('button[aria-label=\"Previous\"]');\n    if (spotPrev) { spotPrev.click(); return; }\n\n    // 5. Generic Audio/Video elements\n    var m = document.querySelector('video') || document.querySelector('audio');\n    if (m) {\n        m.currentTime = Math.max(0, m.currentTime - 10);\n    }\n})();";
                        webView.evaluateJavascript(prevJs, null);
                        break;
                }
                break;
        }
    }
}

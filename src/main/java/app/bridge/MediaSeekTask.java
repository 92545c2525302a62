/*
 * Moves the first video element, or the first audio element if there is no video, in a tab's page
 * to a given number of seconds. The tab is found by id in the activity's tab list, or as the
 * current tab when the id is -1. If that gives no WebView the activity's current WebView is used,
 * and nothing happens when there is none.
 */
package app.bridge;

import android.webkit.WebView;

import com.jaltanex.browser.BrowserTab;
import com.jaltanex.browser.MainActivity;

import java.util.Iterator;

public final class MediaSeekTask implements Runnable {
    public final int tabId;
    public final MainActivity activity;
    public final double seconds;

    public MediaSeekTask(int tabId, MainActivity activity, double seconds) {
        this.tabId = tabId;
        this.activity = activity;
        this.seconds = seconds;
    }

    @Override
    public final void run() {
        BrowserTab tab;
        int requestedId = this.tabId;
        MainActivity activity = this.activity;
        // Use the requested tab, or the current one when no id is given
        if (requestedId != -1) {
            // The loop ends with tab set to the first match, or to null once the iterator runs
            // out.
            Iterator it = activity.tabs.iterator();
            while (true) {
                if (it.hasNext()) {
                    tab = (BrowserTab) it.next();
                    if (tab.getId() == requestedId) {
                        break;
                    }
                } else {
                    tab = null;
                    break;
                }
            }
        } else {
            Iterator it2 = activity.tabs.iterator();
            while (true) {
                if (it2.hasNext()) {
                    tab = (BrowserTab) it2.next();
                    if (tab.getId() == activity.currentTabId) {
                        break;
                    }
                } else {
                    tab = null;
                    break;
                }
            }
        }
        // A tab that has no WebView falls back the same way as a tab that was not found.
        WebView webView = tab != null ? tab.getWebView() : null;
        if (webView == null) {
            webView = activity.currentWebView();
            if (webView == null) {
                return;
            }
        }
        // The double is joined into the script as text, so 42.0 becomes m.currentTime = 42.0. No
        // range check happens on this side.
        webView.evaluateJavascript("(function() { var m = document.querySelector('video') || document.querySelector('audio'); if (m) m.currentTime = " + this.seconds + "; })();", null);
    }
}

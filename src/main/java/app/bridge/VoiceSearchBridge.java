package app.bridge;

import android.webkit.JavascriptInterface;

import com.jaltanex.browser.MainActivity;

/**
 * Lets page script start voice search; the work itself runs later on the UI thread.
 */
public final class VoiceSearchBridge {
    public final MainActivity activity;

    public VoiceSearchBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void startVoiceSearch() {
        MainActivity activity = this.activity;
        // Page calls arrive off the UI thread, so hand the work over
        activity.runOnUiThread(new UiTask(activity, 14));
    }
}

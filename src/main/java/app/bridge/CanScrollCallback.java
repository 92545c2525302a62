/*
 * Tells Kotlin callers, through a no-argument function, whether the tab's WebView can still scroll
 * up. Direction -1 means toward the top, so false means the page is at its top.
 */
package app.bridge;

import com.jaltanex.browser.BrowserTab;
import com.jaltanex.browser.MainActivity;

import kotlin.jvm.functions.Function0;


public final class CanScrollCallback implements Function0<Boolean> {
    public final int mode;
    public final BrowserTab tab;

    public CanScrollCallback(BrowserTab browserTab, int mode) {
        this.mode = mode;
        this.tab = browserTab;
    }

    @Override
    public final Boolean invoke() {
        BrowserTab tab = this.tab;
        // Both branches run the same check, so every mode value gives the same answer.
        switch (this.mode) {
            case 0:
                return Boolean.valueOf(tab.getWebView().canScrollVertically(-1));
            default:
                return Boolean.valueOf(tab.getWebView().canScrollVertically(-1));
        }
    }
}

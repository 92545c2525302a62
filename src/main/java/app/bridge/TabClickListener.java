/*
 * Handles taps on a row of the tab list. Mode 0 switches to the tab at the stored index, and any
 * other mode closes the tab at that index.
 */
package app.bridge;

import android.view.View;

import com.jaltanex.browser.MainActivity;


public final class TabClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final int index;

    public TabClickListener(MainActivity activity, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        int index = this.index;
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                // The index is looked up in the tab list at click time, not when the listener was
                // built.
                activity.activateTab(activity.tabs.get(index));
                return;
            default:
                activity.closeTab(index);
                return;
        }
    }
}

/*
 * Lets one listener class serve every row of the search engine picker. The index fixed at
 * construction chooses the engine key and display name. These go to
 * MainActivity.selectSearchEngine together with the preferences, the activity and the sheet, which
 * the shared handler works with.
 */
package app.bridge;

import android.content.SharedPreferences;
import android.view.View;

import com.jaltanex.browser.MainActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class SearchEngineClickListener implements View.OnClickListener {
    public final int index;
    public final SharedPreferences preferences;
    public final MainActivity activity;
    public final BottomSheetDialog dialog;

    public SearchEngineClickListener(SharedPreferences prefs, MainActivity activity, BottomSheetDialog dialog, int index) {
        this.index = index;
        this.preferences = prefs;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.index) {
            case 0:
                MainActivity.selectSearchEngine(this.preferences, this.activity, this.dialog, "google", "Google");
                return;
            case 1:
                MainActivity.selectSearchEngine(this.preferences, this.activity, this.dialog, "duckduckgo", "DuckDuckGo");
                return;
            case 2:
                MainActivity.selectSearchEngine(this.preferences, this.activity, this.dialog, "bing", "Bing");
                return;
            case 3:
                MainActivity.selectSearchEngine(this.preferences, this.activity, this.dialog, "brave", "Brave Search");
                return;
            // Every index outside 0 to 3, such as 4, 7 or -1, lands here and selects this last
            // engine instead of failing.
            default:
                MainActivity.selectSearchEngine(this.preferences, this.activity, this.dialog, "ecosia", "Ecosia");
                return;
        }
    }
}

/*
 * Handles taps in the history bottom sheet in one of two ways, chosen by the constructor used.
 * Mode 0 removes today's entries from the stored history set in the jaltanex_browser preferences
 * and shows a toast. It then puts an empty-state message into the given layout, or closes the
 * sheet and asks the activity to show history again. Mode 1 closes the sheet and loads the stored
 * URL in the current WebView. The untyped data field holds the layout in mode 0 and the URL string
 * in mode 1.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import com.jaltanex.browser.MainActivity;
import com.jaltanex.browser.R;

import kotlin.collections.CollectionsKt;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class HistoryClearClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Object data;
    public final BottomSheetDialog dialog;

    public HistoryClearClickListener(MainActivity activity, LinearLayout dialogView, BottomSheetDialog dialog) {
        this.mode = 0;
        this.activity = activity;
        this.data = dialogView;
        this.dialog = dialog;
    }

    public HistoryClearClickListener(BottomSheetDialog dialog, MainActivity activity, String url) {
        this.mode = 1;
        this.dialog = dialog;
        this.activity = activity;
        this.data = url;
    }

    @Override
    public final void onClick(View view) {
        Object obj = this.data;
        MainActivity activity = this.activity;
        AppCompatDialog dialog = this.dialog;
        switch (this.mode) {
            case 0:
                SharedPreferences historyPrefs = activity.getSharedPreferences("jaltanex_browser", Context.MODE_PRIVATE);
                LinkedHashSet mutableSet;
                // The set returned by getStringSet must not be changed in place, so it is copied
                // before entries are removed. A null result becomes an empty set.
                Set<String> historySet = historyPrefs.getStringSet("history", new LinkedHashSet());
                if (historySet != null) {
                    mutableSet = new LinkedHashSet(historySet);
                } else {
                    mutableSet = new LinkedHashSet();
                }
                // Midnight at the start of today
                Calendar cal = Calendar.getInstance();
                // Hour of day, minute, second and millisecond are zeroed to give
                // local midnight.
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                long todayMs = cal.getTimeInMillis();
                // Removes every entry that the RecentEntryFilter function, given the cutoff
                // todayMs, answers true for. HistoryFilterPredicate only unwraps that function's
                // Boolean.
                mutableSet.removeIf(new HistoryFilterPredicate(new RecentEntryFilter(todayMs), 1));
                // The whole copied set replaces the old one under the same key. apply() writes in
                // the background and does not report failure.
                historyPrefs.edit().putStringSet("history", mutableSet).apply();
                Toast.makeText(activity, "Today's history cleared", Toast.LENGTH_SHORT).show();
                // Old rows are cleared first, so the empty-state hint never sits beside stale
                // entries.
                ViewGroup rootLayout = (LinearLayout) obj;
                rootLayout.removeAllViews();
                List filteredHistory = CollectionsKt.toList(mutableSet);
                // Only an empty set is drawn here. Otherwise the sheet is closed and history is
                // reopened through the activity to list the entries that remain.
                if (filteredHistory.isEmpty()) {
                    TextView emptyText = new TextView(activity);
                    emptyText.setText("No items found");
                    emptyText.setGravity(Gravity.CENTER);
                    emptyText.setTextColor(ContextCompat.getColor(emptyText.getContext(), R.color.text_hint));
                    emptyText.setTextSize(14.0f);
                    // setPadding takes raw pixels, so the 48 top padding is not scaled by screen
                    // density.
                    emptyText.setPadding(0, 48, 0, 0);
                    rootLayout.addView(emptyText);
                } else {
                    dialog.dismiss();
                    activity.showHistory();
                }
                return;
            default:
                dialog.dismiss();
                // If there is no current WebView, the sheet is still closed and the URL is not
                // loaded.
                WebView wv = activity.currentWebView();
                if (wv != null) {
                    wv.loadUrl((String) obj);
                    return;
                }
                return;
        }
    }
}

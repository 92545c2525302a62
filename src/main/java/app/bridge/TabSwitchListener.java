/*
 * Click handler for a two-tab switcher in a bottom sheet: mode 0 selects bookmarks and any other
 * value selects history. A click writes the tab name into the shared ListTypeRef, gives this
 * listener's active TextView the selected background and text colour, and clears the other
 * TextView's styling. It then calls MainActivity.showTabContent to fill the content for the
 * dialog. The clicked view is ignored, so which TextView gets highlighted depends only on how the
 * listener was built.
 */
package app.bridge;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jaltanex.browser.MainActivity;
import com.jaltanex.browser.R;


import app.state.ListTypeRef;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class TabSwitchListener implements View.OnClickListener
{
    public final int mode;
    /**
     * A mutable holder whose value names the selected list. It is written before showTabContent is
     * called, so that call receives the new choice.
     */
    public final ListTypeRef tabState;
    public final TextView activeTab;
    public final MainActivity activity;
    public final TextView inactiveTab;
    public final View contentView;
    public final LinearLayout layout;
    public final BottomSheetDialog dialog;

    public TabSwitchListener(ListTypeRef listType, TextView textView, MainActivity mainActivity, TextView textView2, View view, LinearLayout linearLayout, BottomSheetDialog dialog, int mode)
    {
        this.mode = mode;
        this.tabState = listType;
        this.activeTab = textView;
        this.activity = mainActivity;
        this.inactiveTab = textView2;
        this.contentView = view;
        this.layout = linearLayout;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View clickedView)
    {
        ListTypeRef tabState = this.tabState;
        TextView activeTab = this.activeTab;
        MainActivity activity = this.activity;
        TextView inactiveTab = this.inactiveTab;
        View contentView = this.contentView;
        LinearLayout layout = this.layout;
        BottomSheetDialog dialog = this.dialog;
        switch (this.mode)
        {
            case 0:
            {
                tabState.value = "bookmarks";
                activeTab.setBackgroundResource(R.drawable.bg_tab_selected);
                activeTab.setTextColor(ContextCompat.getColor(activity, R.color.tab_selected_text));
                // Removing the background and switching to the hint colour marks the other tab as
                // unselected.
                inactiveTab.setBackground(null);
                inactiveTab.setTextColor(ContextCompat.getColor(activity, R.color.text_hint));
                MainActivity.showTabContent(tabState, contentView, layout, activity, dialog);
                return;
            }
            default:
            {
                tabState.value = "history";
                activeTab.setBackgroundResource(R.drawable.bg_tab_selected);
                activeTab.setTextColor(ContextCompat.getColor(activity, R.color.tab_selected_text));
                inactiveTab.setBackground(null);
                inactiveTab.setTextColor(ContextCompat.getColor(activity, R.color.text_hint));
                MainActivity.showTabContent(tabState, contentView, layout, activity, dialog);
                return;
            }
        }
    }
}

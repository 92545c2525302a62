/*
 * Uses the same "jaltanex_browser" string sets that BookmarksBridge reads and removes the entry by
 * its exact stored string. It then rebuilds the panel through MainActivity.showTabContent.
 */
package app.bridge

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import app.state.ListTypeRef
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jaltanex.browser.MainActivity

/**
 * Removes one bookmark or history entry from the preferences and redraws the list.
 */
class RemoveEntryClickListener(
        val activity: MainActivity,
        val entryType: ListTypeRef,
        val entryKey: String,
        val row: View,
        val container: LinearLayout,
        val panel: BottomSheetDialog
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val prefs = activity.getSharedPreferences("jaltanex_browser", Context.MODE_PRIVATE)
        val prefKey: String
        val set: MutableSet<String>
        // Any entryType value other than "bookmarks" is treated as history.
        if (entryType.value == "bookmarks") {
            prefKey = "bookmarks"
            // The set is copied into a mutable set because the set returned by getStringSet must
            // not be changed in place. Writing the copy back replaces the stored set.
            set = prefs.getStringSet(prefKey, mutableSetOf<String>())?.toMutableSet() ?: mutableSetOf()
        } else {
            prefKey = "history"
            set = prefs.getStringSet(prefKey, mutableSetOf<String>())?.toMutableSet() ?: mutableSetOf()
        }
        set.remove(entryKey)
        prefs.edit().putStringSet(prefKey, set).apply()
        MainActivity.showTabContent(entryType, row, container, activity, panel)
    }
}

/*
 * Handles a tap on one bottom-sheet menu entry, with the action code given at construction
 * choosing the branch. Each branch dismisses the dialog and then reloads the page, opens a screen
 * or a new tab, saves a bookmark, or shows the find-in-page bar. Codes 0 to 7 have their own
 * branches, and any other code opens the downloads page.
 */
package app.bridge

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import com.jaltanex.browser.MainActivity
import com.google.android.material.bottomsheet.BottomSheetDialog

class MenuActionListener(val dialog: BottomSheetDialog, val activity: MainActivity, val action: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            when (action) {
                0 -> { dialog.dismiss(); activity.currentWebView()?.reload() }
                1 -> { dialog.dismiss(); activity.showBookmarks() }
                2 -> { dialog.dismiss(); activity.showHistory() }
                3 -> {
                    dialog.dismiss()
                    // ── Add current page to bookmarks ──
                    val tab = activity.tabs.find { it.id == activity.currentTabId }
                    // With no current tab, nothing is saved and no toast is shown.
                    if (tab != null) {
                        if (tab.url != activity.homeUrl() && tab.url.isNotEmpty()) {
                            // Bookmarks are stored as one string set whose entries have the form
                            // "title|||url". A copy of the set is changed and then written back
                            // whole.
                            val prefs = activity.getSharedPreferences("jaltanex_browser", Context.MODE_PRIVATE)
                            val bms = prefs.getStringSet("bookmarks", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
                            // Any "|||" inside the title becomes a space, so the only separator
                            // left in the title part is the one placed before the URL.
                            val addedBm = "${tab.title.replace("|||", " ")}|||${tab.url}"
                            // Duplicates are matched by URL alone, so an entry for the same URL
                            // under a different title still counts as already bookmarked.
                            val exists = bms.any { it.endsWith("|||${tab.url}") }
                            val msg: String
                            if (exists) {
                                msg = "Already bookmarked!"
                            } else {
                                bms.add(addedBm)
                                prefs.edit().putStringSet("bookmarks", bms).apply()
                                msg = "Added to Bookmarks"
                            }
                            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(activity, "Cannot bookmark start page", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                4 -> { dialog.dismiss(); activity.showSettings() }
                5 -> {
                    dialog.dismiss()
                    // The bar is made visible and the input focused before the keyboard is
                    // requested for that input.
                    activity.findInPageBar.visibility = View.VISIBLE
                    activity.findInput.requestFocus()
                    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(activity.findInput, InputMethodManager.SHOW_IMPLICIT)
                }
                6 -> {
                    dialog.dismiss()
                    // ── Open the start page in a new tab ──
                    val startUrl = activity.homeUrl()
                    activity.openTab(startUrl, true)
                }
                7 -> {
                    dialog.dismiss()
                    // ── DevTools: open the devtools page for the current tab ──
                    val srcTab = activity.tabs.find { it.id == activity.currentTabId }
                    // When no tab matches the current id, inspectedTabId keeps its previous value
                    // and the title falls back to "Page".
                    if (srcTab != null) activity.inspectedTabId = srcTab.id
                    val pageTitle = srcTab?.title ?: "Page"
                    val devTab = activity.openTab("file:///android_asset/devtools.html")
                    devTab.title = "DevTools - $pageTitle"
                    // The chip title is set inside a try, so a missing title view leaves the new
                    // tab open with only its title field changed.
                    try { devTab.tabChipView.findViewById<TextView>(com.jaltanex.browser.R.id.tab_title).text = devTab.title } catch (_: Exception) {}
                }
                else -> { dialog.dismiss(); activity.openTab("file:///android_asset/downloads.html") }
            }
        }
    }

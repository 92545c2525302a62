/*
 * Reacts to a switch in the bottom-sheet menu, with the mode chosen at construction picking which
 * setting it flips. Mode 0 is auto-scroll of the current tab, 1 the ad blocker, 2 night mode, and
 * any other value desktop mode. The two-argument constructor always uses mode 1.
 */
package app.bridge

import android.widget.CompoundButton
import android.widget.Toast
import com.jaltanex.browser.MainActivity
import com.google.android.material.bottomsheet.BottomSheetDialog

class MenuSwitchListener : CompoundButton.OnCheckedChangeListener {
        val mode: Int
        val activity: MainActivity
        val dialog: BottomSheetDialog

        constructor(mainActivity: MainActivity, menuDialog: BottomSheetDialog) {
            mode = 1
            activity = mainActivity
            dialog = menuDialog
        }

        constructor(menuDialog: BottomSheetDialog, mainActivity: MainActivity, mode: Int) {
            this.mode = mode
            dialog = menuDialog
            activity = mainActivity
        }

        override fun onCheckedChanged(v: CompoundButton, isChecked: Boolean) {
            when (mode) {
                0 -> {
                    dialog.dismiss()
                    val tab = activity.tabs.find { it.id == activity.currentTabId }
                    if (tab != null) {
                        tab.isAutoScrolling = isChecked
                        val h = activity.handler
                        if (isChecked) {
                            // Any ticker already posted is removed before a new one is posted, so
                            // at most one runs at a time.
                            activity.autoScrollRunnable?.let { h.removeCallbacks(it) }
                            activity.autoScrollRunnable = ProgressTicker(activity, 0)
                            h.post(activity.autoScrollRunnable!!)
                        } else {
                            // Unchecking removes the ticker from the handler and clears the field;
                            // when none is set, nothing happens.
                            activity.autoScrollRunnable?.let {
                                h.removeCallbacks(it)
                                activity.autoScrollRunnable = null
                            }
                        }
                    }
                }
                1 -> {
                    activity.adBlockEnabled = isChecked
                    Toast.makeText(activity, if (isChecked) "Ad Blocker ON" else "Ad Blocker OFF", Toast.LENGTH_SHORT).show()
                    // Every open tab is reloaded so the new setting reaches pages already shown.
                    // Only this branch dismisses the dialog last, after the toast and the reloads.
                    for (tab in activity.tabs) tab.webView.reload()
                    dialog.dismiss()
                }
                2 -> {
                    dialog.dismiss()
                    activity.setNightMode(isChecked)
                }
                else -> {
                    dialog.dismiss()
                    activity.desktopMode = isChecked
                    activity.tabs.forEach {
                        // Tabs showing the start page keep their own mode and are not reloaded,
                        // though the activity-wide flag changes regardless.
                        if (it.url != activity.homeUrl()) {
                            it.isDesktopMode = isChecked
                            MainActivity.applyTabSettings(it)
                            it.webView.reload()
                        }
                    }
                }
            }
        }
    }

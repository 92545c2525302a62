/*
 * Runs one browser action for a menu code after dismissing the sheet: a home tab, a private home
 * tab, a home tab opened behind the current one, the VPN page, history, settings or closing the
 * activity. Code 1 only dismisses, and any code other than 0 to 7 moves the task to the back.
 */
package app.bridge

import android.view.View
import com.jaltanex.browser.MainActivity
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The code picks the main-menu entry; every entry first dismisses the sheet.
 */
class MenuClickListener(val dialog: BottomSheetDialog, val activity: MainActivity, val code: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
            when (code) {
                0 -> activity.openTab(activity.homeUrl())
                1 -> {}
                2 -> activity.openTab(activity.homeUrl(), true)
                3 -> {
                    // ── Hide Tab: the new tab opens in the background ──
                    val current = activity.tabs.find { it.id == activity.currentTabId }
                    activity.openTab(activity.homeUrl())
                    // Re-activating the earlier tab hides the one just opened; if there was no
                    // current tab, the new one stays in front.
                    if (current != null) activity.activateTab(current)
                }
                4 -> activity.openTab("file:///android_asset/vpn.html")
                5 -> activity.showHistory()
                6 -> activity.showSettings()
                7 -> activity.finish()
                else -> activity.moveTaskToBack(true)
            }
        }
    }

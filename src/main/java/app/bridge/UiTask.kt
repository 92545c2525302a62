/*
 * Runs one of several UI steps on the main activity, picked by an integer action code, so one
 * Runnable class serves as both animation end action and posted task. Some codes chain. Code 0
 * fades the zoom badge and then runs 9 to hide it. Code 1 spins the refresh icon and reloads, then
 * 10 fades the indicator and 12 resets the rotation. Code 7 posts 11 to the UI thread. Code 8
 * hides the splash and decides whether to offer a session restore, and any code outside 0 to 13
 * starts voice search.
 */
package app.bridge

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Toast
import com.jaltanex.browser.MainActivity
import dialog.RestoreDialogBuilder
import org.json.JSONArray

class UiTask(private val activity: MainActivity, private val action: Int) : Runnable {
    override fun run() {
        when(action) {
            0 -> activity.zoomOverlayBadge.animate().alpha(0f).setDuration(180).withEndAction(UiTask(activity, 9)).start()
            1 -> {
                // Cancelling first and resetting alpha and scale lets a new refresh start at full
                // size even while the previous fade is still running.
                activity.pullRefreshIndicator.animate().cancel()
                activity.pullRefreshIndicator.alpha = 1f
                activity.pullRefreshIndicator.scaleX = 1f
                activity.pullRefreshIndicator.scaleY = 1f
                activity.pullRefreshIcon.animate().rotationBy(360f).setDuration(420).setInterpolator(AccelerateDecelerateInterpolator()).withEndAction(UiTask(activity, 10)).start()
                activity.currentWebView()?.reload()
            }
            2 -> activity.tabBarLayout.visibility = View.GONE
            3 -> activity.forwardBtn.visibility = View.GONE
            4 -> activity.clearInputBtn.visibility = View.GONE
            5 -> activity.moreBtn.visibility = View.GONE
            6 -> {
                val activeTab = activity.tabs.find { it.id == activity.currentTabId }
                // The home URL is kept out of the address field. The field is then fully selected
                // so typing replaces it, and suggestions are refreshed for what it holds.
                if (activeTab != null && activeTab.url != activity.homeUrl()) activity.addressInput.setText(activeTab.url)
                activity.addressInput.selectAll()
                activity.updateSuggestions(activity.addressInput.text.toString().trim())
            }
            7 -> activity.runOnUiThread(UiTask(activity, 11))
            8 -> {
                activity.splashOverlay.visibility = View.GONE
                val prefs = activity.getSharedPreferences("jaltanex_browser", Context.MODE_PRIVATE)
                val savedTabsJson = prefs.getString("saved_tabs", null)
                // A missing or empty save means there is nothing to restore, so only the restoring
                // flag is cleared.
                if (savedTabsJson != null && savedTabsJson.isNotEmpty()) {
                    try {
                        val jsonArray = JSONArray(savedTabsJson)
                        // A save with no tabs, or with only one tab on the home URL, is not
                        // offered: [] only clears the flag, while a single home tab also removes
                        // the saved entry.
                        if (jsonArray.length() == 0 || (jsonArray.length() == 1 && jsonArray.getJSONObject(0).optString("url", "") == activity.homeUrl())) {
                            activity.isRestoringSession = false
                            if (jsonArray.length() != 0) prefs.edit().remove("saved_tabs").apply()
                        } else {
                            // Otherwise the user chooses: restore gets the parsed tabs and discard
                            // gets the preferences.
                            RestoreDialogBuilder(activity).withTitle().withMessage().onRestore(SessionRestoreListener(activity, jsonArray, 0)).onDiscard(SessionRestoreListener(activity, prefs, 1)).dialogBuilder().create().show()
                        }
                    } catch (e: Exception) {
                        // Unparseable saved data is removed along with clearing the flag.
                        activity.isRestoringSession = false
                        prefs.edit().remove("saved_tabs").apply()
                    }
                } else {
                    activity.isRestoringSession = false
                }
            }
            9 -> activity.zoomOverlayBadge.visibility = View.GONE
            10 -> activity.pullRefreshIndicator.animate().alpha(0f).scaleX(0.4f).scaleY(0.4f).setDuration(220).withEndAction(UiTask(activity, 12)).start()
            11 -> {
                Toast.makeText(activity, "VPN Disconnected.", Toast.LENGTH_SHORT).show()
                // Stops the activity's notification refresher, cancels its notification and clears
                // the active location.
                activity.handler.removeCallbacks(activity.notificationRefresher)
                (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(2005)
                activity.activeLocation = null
            }
            12 -> activity.pullRefreshIcon.rotation = 0f
            13 -> activity.refreshDownloads()
            else -> activity.startVoiceSearch()
        }
    }
}

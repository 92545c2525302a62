/*
 * Switches the activity's toolbar between its normal look and an address-editing look as the
 * address field gains or loses focus. On gaining focus it fades out the tab bar and the forward,
 * clear and more buttons, and each fade ends with a UiTask carrying its own number. It then swaps
 * the security dot for the cancel button and posts one more UiTask to the address field. On losing
 * focus it fades those views back in over 150 ms, re-activates the tab whose id matches
 * currentTabId and hides the suggestions list.
 */
package app.address

import android.view.View
import app.bridge.UiTask
import com.jaltanex.browser.MainActivity

class AddressFocusListener(val target: Any, val mode: Int) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        when (mode) {
            else -> {
                // target must be a MainActivity, or this cast throws ClassCastException; mode is
                // never read because else is the only branch.
                val activity = target as MainActivity
                if (!hasFocus) {
                    // Restore normal interface
                    activity.cancelInputBtn.visibility = View.GONE
                    activity.securityDot.visibility = View.VISIBLE

                    // Alpha is set to 0 before the view is made visible, so the 150 ms animation
                    // fades it in from transparent instead of popping in.
                    activity.tabBarLayout.alpha = 0f
                    activity.tabBarLayout.visibility = View.VISIBLE
                    activity.tabBarLayout.animate().alpha(1f).setDuration(150).start()

                    activity.forwardBtn.alpha = 0f
                    activity.forwardBtn.visibility = View.VISIBLE
                    activity.forwardBtn.animate().alpha(1f).setDuration(150).start()

                    activity.clearInputBtn.alpha = 0f
                    activity.clearInputBtn.visibility = View.VISIBLE
                    activity.clearInputBtn.animate().alpha(1f).setDuration(150).start()

                    activity.moreBtn.alpha = 0f
                    activity.moreBtn.visibility = View.VISIBLE
                    activity.moreBtn.animate().alpha(1f).setDuration(150).start()

                    // Re-apply the current tab
                    val currentTab = activity.tabs.find { it.id == activity.currentTabId }
                    // If no tab has that id, no tab is re-activated.
                    if (currentTab != null) {
                        activity.activateTab(currentTab)
                    }
                    activity.suggestionsList.visibility = View.GONE
                } else {
                    // Hide tab bar
                    activity.tabBarLayout.animate().alpha(0f).setDuration(150).withEndAction(UiTask(activity, 2)).start()

                    // Hide action buttons
                    activity.forwardBtn.animate().alpha(0f).setDuration(120).withEndAction(UiTask(activity, 3)).start()
                    // The buttons fade out over 120 ms, a little faster than the 150 ms tab bar
                    // fade.
                    activity.clearInputBtn.animate().alpha(0f).setDuration(120).withEndAction(UiTask(activity, 4)).start()
                    activity.moreBtn.animate().alpha(0f).setDuration(120).withEndAction(UiTask(activity, 5)).start()

                    // Hide security dot and show cancel button
                    activity.securityDot.visibility = View.GONE
                    activity.cancelInputBtn.visibility = View.VISIBLE

                    activity.addressInput.post(UiTask(activity, 6))
                }
            }
        }
    }
}

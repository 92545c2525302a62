/*
 * On dialog dismiss, turns swipeRefresh.suppressRefresh off and calls onDialogDismissed on the
 * activity; both branches of the mode switch run the same steps, so every mode value behaves
 * alike.
 */
package app.bridge

import android.content.DialogInterface
import com.jaltanex.browser.MainActivity

class SwipeRefreshResetListener(private val activity: MainActivity, private val mode: Int) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        when (mode) {
            0 -> {
                activity.swipeRefresh.suppressRefresh = false
                activity.onDialogDismissed()
            }
            else -> {
                activity.swipeRefresh.suppressRefresh = false
                activity.onDialogDismissed()
            }
        }
    }
}

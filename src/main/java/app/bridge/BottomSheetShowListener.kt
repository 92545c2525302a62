/*
 * On dialog show, finds the Material bottom-sheet container and opens it fully expanded, with
 * skipCollapsed set so hiding it skips the collapsed peek state. If that container view isn't
 * found, nothing changes.
 */
package app.bridge

import android.content.DialogInterface
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.jaltanex.browser.R
import com.google.android.material.bottomsheet.BottomSheetDialog

class BottomSheetShowListener(private val host: BottomSheetDialog) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface?) {
        val sheet = host.findViewById<View>(R.id.design_bottom_sheet)
        if (sheet != null) {
            val behavior = BottomSheetBehavior.from(sheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.skipCollapsed = true
        }
    }
}

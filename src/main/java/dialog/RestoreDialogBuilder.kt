package dialog

import android.app.AlertDialog
import android.content.DialogInterface
import com.jaltanex.browser.MainActivity

/**
 * Builds the prompt that offers the tabs of the last session back.
 */
class RestoreDialogBuilder(private val activity: MainActivity) {
    /**
     * Not cancelable, so back or an outside tap can't dismiss it; only Restore or Discard answers
     * it.
     */
    private val builder = AlertDialog.Builder(activity).setCancelable(false)

    fun withTitle() = apply { builder.setTitle("Restore tabs?") }

    fun withMessage() = apply { builder.setMessage("Open the tabs from your last session again?") }

    fun onRestore(listener: DialogInterface.OnClickListener) = apply { builder.setPositiveButton("Restore", listener) }

    fun onDiscard(listener: DialogInterface.OnClickListener) = apply { builder.setNegativeButton("Discard", listener) }

    /** The session is kept as it was saved until the prompt is answered. */
    fun dialogBuilder(): AlertDialog.Builder {
        // The flag is set when the builder is handed out, even if show() is never called.
        activity.restorePromptShowing = true
        return builder
    }
}

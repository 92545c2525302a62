/*
 * Handles the two buttons of the restore-session dialog. Both close the dialog and clear the
 * activity's restorePromptShowing flag. Mode 0 then restores tabs from the saved JSON array, and
 * any other mode deletes the saved_tabs entry from the given preferences. The data field's type
 * must match the mode: JSONArray for 0, SharedPreferences otherwise.
 */
package app.bridge;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.jaltanex.browser.MainActivity;


import org.json.JSONArray;

public final class SessionRestoreListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Object data;

    public SessionRestoreListener(MainActivity activity, Object data, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object payload = this.data;
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                dialog.dismiss();
                // The flag is cleared before tabs are restored, so the prompt is no longer marked
                // as showing during the restore.
                activity.restorePromptShowing = false;
                activity.restoreTabs((JSONArray) payload);
                return;
            default:
                dialog.dismiss();
                activity.restorePromptShowing = false;
                ((SharedPreferences) payload).edit().remove("saved_tabs").apply();
                return;
        }
    }
}

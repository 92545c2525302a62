/*
 * Runs one of two UI actions, chosen by the constructor. Given an activity, it sets the screen
 * orientation: portrait when the flag is true, sensor landscape otherwise. Given an EditText, it
 * brings up the soft keyboard for that view. The shared view field holds either the activity or
 * the edit text, and run casts it according to the mode.
 */
package app.bridge;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.jaltanex.browser.MainActivity;

public final class KeyboardShowTask implements Runnable {
    public final int mode;
    public final KeyEvent.Callback view;
    /**
     * In mode 0 this picks portrait over landscape. In mode 1 it selects the insets-controller
     * path, but the EditText constructor always sets it false.
     */
    public final boolean useWindowInsets;

    public KeyboardShowTask(EditText editText) {
        this.mode = 1;
        this.view = editText;
        this.useWindowInsets = false;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ((MainActivity) this.view).setRequestedOrientation(this.useWindowInsets ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                return;
            default:
                View view = (View) this.view;
                if (this.useWindowInsets) {
                    // When no insets controller is available, control falls through to the
                    // InputMethodManager request instead of returning.
                    WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(view);
                    if (controller != null) {
                        controller.show(WindowInsetsCompat.Type.ime());
                        return;
                    }
                }
                // Throws if the service lookup returns null.
                ContextCompat.getSystemService(view.getContext(), InputMethodManager.class).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                return;
        }
    }

    public KeyboardShowTask(MainActivity activity, boolean useWindowInsets) {
        this.mode = 0;
        this.view = activity;
        this.useWindowInsets = useWindowInsets;
    }
}

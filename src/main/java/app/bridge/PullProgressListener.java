/*
 * Receives a pull gesture's flag and amount from Kotlin code as a boxed Boolean and Float and
 * unboxes them. It then posts a PullRefreshUpdater through runOnUiThread, so the update runs on
 * the UI thread whichever thread made the call.
 */
package app.bridge;

import com.jaltanex.browser.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PullProgressListener implements Function2 {
    public final MainActivity activity;

    public PullProgressListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object flag, Object amount) {
        boolean booleanValue = ((Boolean) flag).booleanValue();
        float floatValue = ((Float) amount).floatValue();
        MainActivity activity = this.activity;
        activity.runOnUiThread(new PullRefreshUpdater(booleanValue, floatValue, activity));
        return Unit.INSTANCE;
    }
}

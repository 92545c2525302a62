package app.bridge;

import com.jaltanex.browser.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import java.lang.ref.WeakReference;

/**
 * Receives a flag and an amount from a two-argument callback and applies them on the UI thread.
 */
public final class PullProgressListener implements Function2 {
    public final MainActivity activity;

    public PullProgressListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object flag, Object amount) {
        WeakReference weakReference = MainActivity.instanceRef;
        // The arguments must be a Boolean and a Float, or these casts throw.
        boolean pulling = ((Boolean) flag).booleanValue();
        float progress = ((Float) amount).floatValue();
        MainActivity activity = this.activity;
        activity.runOnUiThread(new PullRefreshUpdater(pulling, progress, activity));
        return Unit.INSTANCE;
    }
}

package R;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.transformation.ExpandableBehavior;

import v.FabHolder;

/**
 * One-shot pre-draw hook that replays the expand or collapse state once layout is done.
 */
public final class ExpandOnPreDraw implements ViewTreeObserver.OnPreDrawListener
{
    public final FabHolder fab;
    public final ExpandableBehavior behavior;
    public final int expectedState;
    public final View view;

    public ExpandOnPreDraw(ExpandableBehavior behavior, View view, int expectedState, FabHolder fab)
    {
        this.behavior = behavior;
        this.view = view;
        this.expectedState = expectedState;
        this.fab = fab;
    }

    @Override //android.view.ViewTreeObserver.OnPreDrawListener
    public final boolean onPreDraw()
    {
        // Removed first so the listener fires exactly once even if the state check fails.
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        if (behavior.a == expectedState)
        {
            FabHolder fabHolder = fab;
            behavior.e((View) fabHolder, view, ((FloatingActionButton) fabHolder).o.b, false);
        }
        // Returning false cancels this frame's draw, so the view is not drawn before the behavior
        // has updated it.
        return false;
    }
}

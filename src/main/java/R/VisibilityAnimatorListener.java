package R;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import q0.ActivityHolder;

import w.ExpandableHost;

/**
 * Shared listener with two roles picked by the constructor: mode 0 swaps two views' visibility,
 * mode 1 tracks a running animation on the host.
 */
public final class VisibilityAnimatorListener extends AnimatorListenerAdapter
{
    public final int mode;
    public final Object target;
    public final boolean visible;
    public final Object owner;

    public VisibilityAnimatorListener(ExpandableHost host, boolean z, ExtendedFabSizer listener)
    {
        this.mode = 1;
        this.target = host;
        this.visible = z;
        this.owner = listener;
    }

    public VisibilityAnimatorListener(boolean z, View view, View view2)
    {
        this.mode = 0;
        this.visible = z;
        this.owner = view;
        this.target = view2;
    }

    @Override //android.animation.AnimatorListenerAdapter
    public final void onAnimationEnd(Animator animator)
    {
        switch (this.mode)
        {
            case 0:
                // Mode 0 hide: owner goes INVISIBLE and target is restored to fully opaque and
                // VISIBLE, undoing what the show path set at start.
                if (!this.visible)
                {
                    ((View) this.owner).setVisibility(4);
                    View targetView = (View) this.target;
                    targetView.setAlpha(1.0f);
                    targetView.setVisibility(0);
                    return;
                }
                return;
            default:
                ExpandableHost host = (ExpandableHost) this.target;
                // Clears the running-animation marker and animator reference; these must match
                // what onAnimationStart set, or the host would think an animation is still
                // running.
                host.r = 0;
                host.l = null;
                ExtendedFabSizer extendedFabSizer = (ExtendedFabSizer) this.owner;
                // The listener may be built with a null sizer; the callback is then skipped.
                if (extendedFabSizer != null)
                {
                    ((ActivityHolder) extendedFabSizer.fallback).N();
                    return;
                }
                return;
        }
    }

    @Override // android.animation.AnimatorListenerAdapter
    public final void onAnimationStart(Animator animator)
    {
        switch (this.mode)
        {
            case 0:
                // Mode 0 show: owner is made visible before frames run while target starts
                // transparent and INVISIBLE.
                if (this.visible)
                {
                    ((View) this.owner).setVisibility(0);
                    View targetView = (View) this.target;
                    targetView.setAlpha(0.0f);
                    targetView.setVisibility(4);
                    return;
                }
                return;
            default:
                ExpandableHost host = (ExpandableHost) this.target;
                // Visibility is applied at the start so the view is showing during the animation.
                host.v.a(0, this.visible);
                // State 2 with a stored animator marks an animation in progress; onAnimationEnd
                // resets both to 0 and null.
                host.r = 2;
                host.l = animator;
                return;
        }
    }
}

/*
 * Animator listener that manages a Material circular-reveal view at the start and end of its
 * animation. Mode 0 resets the reveal radius when the animation ends. Mode 1 builds the view's
 * reveal cache when the animation starts and destroys it when the animation ends. In
 * onAnimationEnd, any mode other than 0 destroys the cache.
 */
package app.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.android.material.circularreveal.CircularRevealWidget.RevealInfo;

public final class RevealAnimatorListener extends AnimatorListenerAdapter
{
    public final int mode;
    public final CircularRevealWidget revealView;

    public RevealAnimatorListener(CircularRevealWidget view, int mode)
    {
        this.mode = mode;
        this.revealView = view;
    }

    @Override // android.animation.AnimatorListenerAdapter
    public final void onAnimationEnd(Animator animator)
    {
        switch (this.mode)
        {
            case 0:
                CircularRevealWidget view = this.revealView;
                RevealInfo revealInfo = view.getRevealInfo();
                // An invalid radius makes the reveal cover the whole view after it finishes.
                revealInfo.radius = RevealInfo.INVALID_RADIUS;
                view.setRevealInfo(revealInfo);
                return;
            default:
                this.revealView.destroyCircularRevealCache();
                return;
        }
    }

    @Override // android.animation.AnimatorListenerAdapter
    public void onAnimationStart(Animator animator)
    {
        switch (this.mode)
        {
            case 1:
                // The cache built here is released in onAnimationEnd's default branch, so the two
                // calls bracket the animation.
                this.revealView.buildCircularRevealCache();
                return;
            default:
                super.onAnimationStart(animator);
                return;
        }
    }
}

package R;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import q.RevealInfo;
import q.RevealView;

/**
 * Mode 0 handles end-only cleanup; mode 1 brackets the animation with calls on start and end.
 */
public final class RevealAnimatorListener extends AnimatorListenerAdapter
{
    public final int mode;
    public final RevealView revealView;

    public RevealAnimatorListener(RevealView view, int i)
    {
        this.mode = i;
        this.revealView = view;
    }

    @Override // android.animation.AnimatorListenerAdapter
    public final void onAnimationEnd(Animator animator)
    {
        switch (this.mode)
        {
            case 0:
                RevealView view = this.revealView;
                RevealInfo revealInfo = view.getRevealInfo();
                // Float.MAX_VALUE as the radius makes the reveal cover the whole view after it
                // finishes.
                revealInfo.c = Float.MAX_VALUE;
                // The info is written back through the setter so the view applies the change.
                view.setRevealInfo(revealInfo);
                return;
            default:
                this.revealView.a();
                return;
        }
    }

    @Override // android.animation.AnimatorListenerAdapter
    public void onAnimationStart(Animator animator)
    {
        switch (this.mode)
        {
            case 1:
                this.revealView.c();
                return;
            default:
                // Mode 0 has no start work beyond the adapter default.
                super.onAnimationStart(animator);
                return;
        }
    }
}

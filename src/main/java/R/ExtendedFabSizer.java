package R;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import w.SizeSource;

import y.InsetsListener;
import y.InsetsSnapshot;

/**
 * Supplies sizes of an extended FAB, deferring to fallback whenever the parent cannot give a
 * usable size; the same two fields double as snapshot and listener for insets.
 */
public final class ExtendedFabSizer implements SizeSource, OnApplyWindowInsetsListener
{
    public Object view;
    public Object fallback;

    public ExtendedFabSizer()
    {
    }

    public ExtendedFabSizer(View view, Object obj)
    {
        this.view = view;
        this.fallback = obj;
    }

    @Override //w.SizeSource
    public int getCollapsedWidth()
    {
        return ((ExtendedFloatingActionButton) view).x;
    }

    @Override //w.SizeSource
    public int getExtendedWidth()
    {
        return ((ExtendedFloatingActionButton) view).w;
    }

    @Override //w.SizeSource
    public int getAvailableWidth()
    {
        View view = (ExtendedFloatingActionButton) this.view;
        // A detached view or a non-View parent has no measurable width, so fallback is used.
        if (!(view.getParent() instanceof View))
        {
            return ((SizeSource) this.fallback).getAvailableWidth();
        }
        View view2 = (View) view.getParent();
        ViewGroup.LayoutParams layoutParams = view2.getLayoutParams();
        // A WRAP_CONTENT parent (-2) sizes itself from its child, so its width would be circular.
        if (layoutParams != null && layoutParams.width == -2)
        {
            return ((SizeSource) this.fallback).getAvailableWidth();
        }
        int paddingRight = view2.getPaddingRight() + view2.getPaddingLeft();
        int width = view2.getWidth();
        int i = 0;
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
        {
            ViewGroup.MarginLayoutParams marginLayoutParams =
                    (ViewGroup.MarginLayoutParams)view.getLayoutParams();
            if (marginLayoutParams != null)
            {
                i = marginLayoutParams.leftMargin + marginLayoutParams.rightMargin;
            }
        }
        // Usable width is parent width minus the FAB's horizontal margins and the parent's
        // padding, e.g. 400 - 32 - 16 = 352.
        return (width - i) - paddingRight;
    }

    @Override // w.SizeSource
    public ViewGroup.LayoutParams createLayoutParams()
    {
        int i = ((ExtendedFloatingActionButton) view).E;
        // A stored height of 0 is treated as WRAP_CONTENT (-2).
        if (i == 0)
        {
            i = -2;
        }
        // Width is always MATCH_PARENT (-1).
        return new ViewGroup.LayoutParams(-1, i);
    }

    @Override // w.SizeSource
    public int getHeight()
    {
        ExtendedFloatingActionButton fab = (ExtendedFloatingActionButton) this.view;
        int i = fab.E;
        // -1 (MATCH_PARENT) means fill the parent, computed the same way as the width.
        if (i == -1)
        {
            if (!(fab.getParent() instanceof View)) {
                return ((SizeSource) fallback).getHeight();
            }
            View parent = (View) fab.getParent();
            ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
            if (layoutParams != null && layoutParams.height == -2)
            {
                return ((SizeSource)fallback).getHeight();
            }
            int paddingTop = parent.getPaddingTop() + parent.getPaddingBottom();
            int height = parent.getHeight();
            int i2 = 0;
            if (fab.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
            {
                ViewGroup.MarginLayoutParams marginLayoutParams =
                        (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
                if (marginLayoutParams != null)
                {
                    i2 = marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;
                }
            }
            // For example 600 height, margins 24, padding 16 gives 560.
            return (height - i2) - paddingTop;
        }
        else
        {
            // 0 and WRAP_CONTENT carry no fixed pixel height, so fallback measures instead.
            if (i != 0 && i != -2)
            {
                return i;
            }
            return ((SizeSource) fallback).getHeight();
        }
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat)
    {
        // Fields are copied into a new snapshot so the listener gets its own copy and the stored
        // values stay as they were.
        InsetsSnapshot insetsSnapshot = new InsetsSnapshot();
        InsetsSnapshot snapshot = (InsetsSnapshot) this.view;
        insetsSnapshot.a = snapshot.a;
        insetsSnapshot.b = snapshot.b;
        insetsSnapshot.c = snapshot.c;
        insetsSnapshot.d = snapshot.d;
        return ((InsetsListener) this.fallback).a(view, windowInsetsCompat, insetsSnapshot);
    }
}

/*
 * Returns a context themed by an overlay style read from the given attributes and default style.
 * The original context is returned when no style is set or the context already uses it. When an
 * overlay is applied, a theme taken from the first overlay attribute, or else the second, is
 * layered on top of it.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ThemeOverlay {
    public static final int[] overlayAttrs = {
            android.R.attr.theme,  // Standard OS theme
            2130904174             // Fallback overlay theme
    };

    public static final int[] styleAttrs = {
            2130903805
    };

    public static Context wrapWithTheme(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        int styleId = styledAttributes.getResourceId(0, 0);
        styledAttributes.recycle();

        // A context that is already a ContextThemeWrapper built with this style is returned
        // unchanged rather than wrapped a second time.
        boolean hasStyle = (context instanceof ContextThemeWrapper)
                && ((ContextThemeWrapper) context).getThemeResId() == styleId;
        boolean hasOverlay = (styleId != 0) && !hasStyle;
        if (!hasOverlay) {
            return context;
        }

        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, styleId);
        TypedArray overlayAttributes = context.obtainStyledAttributes(attrs, overlayAttrs);
        int themeResId = overlayAttributes.getResourceId(0, 0);
        int fallbackThemeResId = overlayAttributes.getResourceId(1, 0);
        overlayAttributes.recycle();

        // The first attribute wins; the second is used only when the first resolves to 0.
        if (themeResId == 0) {
            themeResId = fallbackThemeResId;
        }

        if (themeResId != 0) {
            // Passing true for force lets this theme's values replace ones the overlay style
            // already set.
            wrapper.getTheme().applyStyle(themeResId, true);
        }
        return wrapper;
    }
}

/*
 * Resolves attributes against a context's theme: getThemeResId follows an attribute to the
 * resource it names, getThemedContext overlays a style, and the colour getters all read one
 * attribute through getColor, which falls back to a given default.
 */
package com.mivorio.dev842139.app982428;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Looks up theme attributes: the toolbar theme a screen names through an attribute, and the
 * text colours of a theme, used to tint the playlist screens' controls.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the context's theme points at, for example the style of
     * R.attr.toolbar_theme; 0 when the theme does not set it.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument resolves references, so an attribute that points at another attribute
        // ends at the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the given theme laid over its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the context's theme. */
    public static int getBaseColor(Context themedContext) {
        return getColor(themedContext, android.R.attr.textColorPrimary, 0);
    }

    /** The secondary text colour of the context's theme, or primaryColor when it has none. */
    public static int getSecondaryTextColor(Context themedContext, int primaryColor) {
        return getColor(themedContext, android.R.attr.textColorSecondary, primaryColor);
    }

    /** The colour value of a theme attribute such as R.attr.colorPrimary; 0 when unset. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // A one-element attribute array, so the value sits at index 0; getColor returns
        // defaultColor when the theme leaves it unset.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            // The TypedArray goes back to the system pool in finally, after the colour is read, on
            // every path.
            values.recycle();
        }
    }
}

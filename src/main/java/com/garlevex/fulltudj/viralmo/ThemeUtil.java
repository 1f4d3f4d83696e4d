package com.garlevex.fulltudj.viralmo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours taken from themes, for the music controls drawn on the toolbar.
 */
public class ThemeUtil {

    /**
     * The colour of a theme attribute (a colour state list gives its default colour), 0 if unset.
     */
    public static int getAttrColor(Context context, int attr) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
        final int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource id (such as a style) a theme attribute refers to, 0 when unresolved.
     */
    public static int getAttrResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary text colour of the context's theme with the given theme (overlay) applied.
     */
    public static int getThemeColor(Context context, int themeId) {
        return getAttrColor(new ContextThemeWrapper(context, themeId), android.R.attr.textColorPrimary);
    }

    /**
     * The theme colour at the opacity of active controls (0xdf).
     */
    public static int getControlColor(int themeColor) {
        return (themeColor & 0xffffff) | 0xdf000000;
    }

    /**
     * The theme colour at half the active colour's opacity.
     */
    public static int getInactiveColor(int themeColor, int activeColor) {
        return (themeColor & 0xffffff) | (Color.alpha(activeColor) / 2 << 24);
    }
}

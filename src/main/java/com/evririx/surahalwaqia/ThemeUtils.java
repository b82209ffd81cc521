package com.evririx.surahalwaqia;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeUtils {

    /**
     * The color a theme attribute of the context's theme names, or 0 when it names none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        // A color that really is 0 cannot be told apart from an unset attribute.
        int color = array.getColor(0, 0);
        // Recycled straight after the read; the array must not be touched afterwards.
        array.recycle();
        return color;
    }

    /**
     * The resource id a theme attribute points to, or 0 when the theme does not set it.
     */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, attribute references are followed to their final value
        // before the resource id is taken.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * A fresh theme built from one style resource; force true lets that style override values
     * already set.
     */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getPrimaryTextColor(Resources.Theme theme) {
        // The default is white at 0xdf alpha, 223 of 255, about 87% opaque.
        return getTextColor(theme, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    public static int getSecondaryTextColor(Resources.Theme theme, int defaultColor) {
        return getTextColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getTextColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, defaultColor);
        array.recycle();
        return color;
    }
}

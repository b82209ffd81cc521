/*
 * Reads the primary color from the context's theme through ThemeUtils, and the app's name from
 * string resources.
 */
package com.evririx.surahalwaqia;

import android.content.Context;

public final class ThemeResolver {

    public static int getThemeColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    public static String getAppName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}

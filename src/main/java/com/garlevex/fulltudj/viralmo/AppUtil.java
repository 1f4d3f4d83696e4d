package com.garlevex.fulltudj.viralmo;

import android.content.Context;

public class AppUtil {

    /**
     * The app theme's primary colour.
     */
    public static int getThemeColor(Context context) {
        return ThemeUtil.getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * The app's display name; the name is plain text, so the theme colour is not used.
     */
    public static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

/*
 * Static lookups: the accent colour is resolved through ThemeUtils, the label comes from the
 * package manager, and the theme is the resource id declared for the application.
 */
package com.ValraDex.SurahAlKahf;

import android.content.Context;

/**
 * The app's accent colour, theme and display name.
 */
public final class ThemeColors {
    private ThemeColors() {
    }

    public static int getAccentColor(Context context) {
        // Gives 0 when the theme sets no colorAccent, because ThemeUtils.getColor returns 0 when
        // the attribute does not resolve.
        return ThemeUtils.getColor(context, R.attr.colorAccent);
    }

    /**
     * The app's label, as shared in "Listening to …". The colour is the one the screen resolved
     * for its own texts; the label does not depend on it.
     */
    public static String getDisplayName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int getThemeId(Context context) {
        // Gives 0 when the application declares no theme.
        return context.getApplicationInfo().theme;
    }
}

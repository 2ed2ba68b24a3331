/*
 * Resolves theme attributes through a TypedValue and reads text colours from a style through a
 * TypedArray. obtainStyle must come first. getTextColor and getSecondaryTextColor then read
 * indexes 0 and 1 of the array it returns. The caller holds that array and should recycle it once
 * both colours are read.
 */
package com.ValraDex.SurahAlKahf;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the app theme and from the style its toolbar_theme attribute names.
 */
public final class ThemeUtils {
    /**
     * The order sets the indexes: 0 for the primary text colour and 1 for the secondary.
     */
    private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    /**
     * The resource a theme attribute points at, such as the toolbar style, or 0 when it is unset.
     */
    public static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed, so resourceId is the final
        // resource. When the attribute does not resolve, the result is 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The style's primary and secondary text colours, read by getTextColor and
     * getSecondaryTextColor.
     */
    public static TypedArray obtainStyle(Context context, int styleId) {
        return context.obtainStyledAttributes(styleId, TEXT_COLORS);
    }

    public static int getTextColor(TypedArray style) {
        // Falls back to opaque black when the style sets no primary text colour.
        return style.getColor(0, 0xff000000);
    }

    public static int getSecondaryTextColor(TypedArray style, int fallback) {
        return style.getColor(1, fallback);
    }

    /**
     * A colour attribute of the theme, such as colorPrimary; 0 when it is unset.
     */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // A result of 0 means either an unset attribute or a fully transparent colour; callers
        // cannot tell the two apart.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }
}

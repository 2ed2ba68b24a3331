/*
 * Looks up a screen's display name by its position in a string-array resource, so callers can
 * index names in step with the screen classes.
 */
package com.ValraDex.SurahAlKahf;

import android.content.Context;

/**
 * Display names of the screens listed in R.array.activity_000_classes.
 */
public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The name at that index of activity_000_names, or "" for an index outside the list.
     */
    public static String getName(Context context, int index) {
        // The array is read from resources again on every call; nothing is cached.
        String[] names = context.getResources().getStringArray(R.array.activity_000_names);
        return index >= 0 && index < names.length ? names[index] : "";
    }
}

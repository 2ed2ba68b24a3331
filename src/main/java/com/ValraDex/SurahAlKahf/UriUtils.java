/*
 * Scheme checks and display helpers for android.net.Uri, each a single call.
 */
package com.ValraDex.SurahAlKahf;

import android.net.Uri;

/**
 * Helpers for the links the HTML screen follows.
 */
public final class UriUtils {
    private UriUtils() {
    }

    /**
     * Links of the form andromo://… open another part of the app.
     */
    public static boolean isAppLink(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /**
     * File links, the app's assets among them (file:///android_asset/…).
     */
    public static boolean isLocal(Uri uri) {
        return "file".equals(uri.getScheme());
    }

    public static String getDisplayName(Uri uri) {
        // Gives the full string, scheme included, with escapes left as they are.
        return uri.toString();
    }

    public static String formatForDisplay(String text) {
        // Percent escapes turn back into characters: "a%20b" becomes "a b".
        return Uri.decode(text);
    }

    /**
     * Lower-cases the scheme, so TEL:123 is handled as tel:123.
     */
    public static Uri normalizeUri(Uri uri) {
        return uri.normalizeScheme();
    }
}

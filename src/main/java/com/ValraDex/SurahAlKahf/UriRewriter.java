/*
 * Both methods return the same Uri object they receive, whatever the flags.
 */
package com.ValraDex.SurahAlKahf;

import android.net.Uri;

/**
 * Rewrites links before they leave the WebView. Links open as written: the flags the screen
 * passes select no rewriting here.
 */
public final class UriRewriter {
    private UriRewriter() {
    }

    public static Uri applyFlags(Uri uri, int flags) {
        // The flags are not read, so every value of flags gives the same result.
        return uri;
    }

    public static Uri toExternal(Uri uri) {
        return uri;
    }
}

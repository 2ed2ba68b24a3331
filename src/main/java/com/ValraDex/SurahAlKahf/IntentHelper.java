/*
 * Static helpers that start a VIEW or SENDTO activity for a link, either letting a missing handler
 * throw or reporting it as false.
 */
package com.ValraDex.SurahAlKahf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents for links the WebView hands over.
 */
public final class IntentHelper {
    private IntentHelper() {
    }

    /**
     * Opens the URL in another app. Throws ActivityNotFoundException when none can view it.
     */
    public static void openExternalUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The context may not be an activity, and starting an activity from such a context needs a
        // new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Starts the activity that handles the link; false when none does.
     */
    public static boolean launchUri(Activity activity, Uri uri) {
        try {
            // Unlike openExternalUrl, a missing handler is reported through the return value
            // instead of thrown.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * sms: and smsto: links become ACTION_SENDTO, others ACTION_VIEW.
     */
    public static Intent buildIntent(Uri uri, String scheme) {
        // The scheme is passed in rather than read from the uri. For example, "smsto:" with scheme
        // "smsto" gives ACTION_SENDTO, and "https" gives ACTION_VIEW.
        boolean sms = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(sms ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}

/*
 * Static formatting helpers. Times all go through formatMillis. Sizes go through Android's short
 * file-size formatter into a format string the caller supplies. toProgressUnits scales byte counts
 * to the kilobytes that progress bars count in.
 */
package com.ValraDex.SurahAlKahf;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times and download sizes for display.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on. 75000 ms gives "1:15".
     */
    public static String formatMillis(int millis) {
        // Negative input counts as zero and fractions of a second are dropped: 3599999 ms is 3599
        // s, which gives "59:59", and 3600000 ms gives "1:00:00".
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        // Locale.US keeps ASCII digits whatever the device's locale is.
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    public static String formatSeconds(int seconds) {
        // Holds for up to 2147483 seconds, the most for which seconds * 1000 still fits an int.
        return formatMillis(seconds * 1000);
    }

    /**
     * Fills format with the bytes done and the total, each as a short size such as "1.2 MB".
     */
    public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
        // format needs two %s placeholders, filled with the bytes done first and the total second.
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    public static String formatBytes(Context context, long bytes, String format) {
        // format needs a single %s placeholder for the size.
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Progress bars count in kilobytes, so sizes up to terabytes fit an int.
     */
    public static int toProgressUnits(long bytes) {
        // Integer division drops the remainder: 1536 bytes gives 1, and anything under 1024 bytes
        // gives 0.
        return (int) (bytes / 1024);
    }
}

/*
 * Tries a fixed list of date patterns in order and returns the first result that parses, or null.
 */
package com.ValraDex.SurahAlKahf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates found in feeds: RFC 822 (RSS pubDate) and ISO 8601.
 */
public final class DateParser {
    /**
     * Order matters because parse accepts a match at the start of the text and ignores the rest:
     * the full ISO patterns must come before "yyyy-MM-dd", which would otherwise take the date
     * alone and drop the time.
     */
    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * The date, or null when no pattern fits the text.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            try {
                // Locale.US keeps English day and month names readable whatever the device
                // language; a new formatter for each attempt means no formatter state is shared
                // between calls or threads.
                return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}

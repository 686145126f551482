/*
 * Converts between server date strings and epoch milliseconds, and checks e-mail syntax with
 * Android's address pattern.
 */
package app.util;

import android.util.Patterns;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Server dates are ISO 8601 in UTC, e.g. "2024-05-01T12:30:00.000Z".
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    private static SimpleDateFormat serverFormat() {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; Locale.US keeps the
        // digits ASCII whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Returns epoch milliseconds, or 0 for a date that cannot be read.
     */
    public static long parseDate(String date) {
        try {
            return serverFormat().parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static String format(Long time) {
        // The Long is formatted as milliseconds, e.g. 0L gives "1970-01-01T00:00:00.000Z".
        return serverFormat().format(time);
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}

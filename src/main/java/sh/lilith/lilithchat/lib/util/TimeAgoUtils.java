/*
 * Turns epoch milliseconds into display strings: format shortens the label by comparing it with
 * the current local calendar, and formatTime gives a fixed, locale-independent form for logs.
 */
package sh.lilith.lilithchat.lib.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Time labels of chat messages and log lines. */
public final class TimeAgoUtils {
    private TimeAgoUtils() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** "HH:mm" today, "MM-dd HH:mm" this year, "yyyy-MM-dd HH:mm" before. */
    public static String format(long timeMillis) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timeMillis);
        String pattern;
        // The year is compared first because DAY_OF_YEAR alone would match the same date in
        // another year. For example, a time from day 40 of last year, read on day 40 of this year,
        // still gets the full pattern.
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd HH:mm";
        } else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            pattern = "MM-dd HH:mm";
        } else {
            pattern = "HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
    }

    /** "yyyy-MM-dd HH:mm:ss.SSS". */
    public static String formatTime(long timeMillis) {
        // Locale.US keeps digits and separators the same whatever the device language is.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timeMillis));
    }
}

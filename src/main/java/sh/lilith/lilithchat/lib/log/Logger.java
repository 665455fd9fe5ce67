/*
 * Formats a message and writes it to logcat at one of four levels: verbose, debug, info, warn or
 * error. Every public method runs its message and arguments through format and then makes a single
 * android.util.Log call. d and debug both log at debug level. log, info and infoFormat all log at
 * info level.
 */
package sh.lilith.lilithchat.lib.log;

import android.util.Log;

/**
 * The chat's log: each line goes to logcat under the tag "LilithChat". A message with arguments is
 * a format; a message without a placeholder gets its arguments appended (as in tag-and-text calls).
 */
public final class Logger {
    private static final String TAG = "LilithChat";

    private Logger() {
    }

    /**
     * Picks one of three ways to build the text. No arguments returns the message unchanged, even
     * if it holds '%'. A '%' anywhere in the message uses String.format, which throws when the
     * placeholders do not match the arguments. Any other message gets each argument appended after
     * a space. For example, ("id=%d", 5) gives "id=5", ("user", 5, "x") gives "user 5 x", and
     * (null, 5) gives "null 5".
     */
    static String format(String message, Object... args) {
        if (args == null || args.length == 0) {
            return message;
        }
        if (message != null && message.indexOf('%') >= 0) {
            return String.format(message, args);
        }
        StringBuilder sb = new StringBuilder(String.valueOf(message));
        for (Object arg : args) {
            sb.append(' ').append(arg);
        }
        return sb.toString();
    }

    public static void verbose(String message, Object... args) {
        Log.v(TAG, format(message, args));
    }

    public static void d(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void log(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void info(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void infoFormat(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void warn(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    public static void error(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }
}

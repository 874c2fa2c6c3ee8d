package com.velvetec.trueip;

import android.util.Log;

import java.text.MessageFormat;

/**
 * The SDK's log, on Android's Log under the tag "VelveTec". Messages with arguments are
 * MessageFormat patterns ({0}, {1}, ...).
 */
public class Logger {
    private static final String TAG = "VelveTec";

    private static String format(String pattern, Object... args) {
        // With no arguments the text is used as is, so braces and apostrophes in plain messages
        // are never parsed.
        if (args == null || args.length == 0) {
            return pattern;
        }
        try {
            // In a pattern, single quotes quote text and disappear, and numbers get locale
            // grouping (1234 becomes "1,234" in an English locale).
            return MessageFormat.format(pattern, args);
        } catch (IllegalArgumentException e) {
            // A malformed pattern, such as an unmatched brace, logs the raw pattern instead of
            // throwing from the log call.
            return pattern;
        }
    }

    /** Drops line breaks and other control characters from a value before it is logged. */
    public static String sanitize(String value) {
        // \p{Cntrl} means the ASCII controls 0–31 and 127: newlines, tabs and carriage returns go;
        // other characters are kept.
        return value == null ? null : value.replaceAll("\\p{Cntrl}", "");
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * A call with exactly two String arguments binds to debug(tag, message) above, not to this
     * pattern form.
     */
    public static void debug(String pattern, Object... args) {
        Log.d(TAG, format(pattern, args));
    }

    public static void logDebug(String message) {
        debug(message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void info(String pattern, Object... args) {
        Log.i(TAG, format(pattern, args));
    }

    public static void log(String message) {
        info(message);
    }

    public static void logInfo(String message) {
        info(message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void warning(String message) {
        warn(message);
    }

    public static void logWarning(String pattern, Object... args) {
        Log.w(TAG, format(pattern, args));
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String pattern, Object... args) {
        Log.e(TAG, format(pattern, args));
    }

    public static void logError(String pattern, Object... args) {
        Log.e(TAG, format(pattern, args));
    }

    public static void logError(Throwable t, String pattern, Object... args) {
        Log.e(TAG, format(pattern, args), t);
    }

    public static void exception(Throwable t, String pattern, Object... args) {
        Log.e(TAG, format(pattern, args), t);
    }

    public static void logException(Throwable t, String pattern, Object... args) {
        Log.e(TAG, format(pattern, args), t);
    }
}

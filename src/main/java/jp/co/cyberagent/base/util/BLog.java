/*
 * Static logging facade gated by one volatile flag: every method checks sLoggable first, so
 * nothing reaches Log or String.format while it is false.
 */
package jp.co.cyberagent.base.util;

import android.util.Log;

/**
 * android.util.Log wrapper of the SDK: logs only after setLoggable(true) (the Base debug flag).
 * Messages with arguments are formatted with String.format.
 */
public final class BLog {

    /**
     * Volatile so a setLoggable call on one thread is seen by logging calls on others; false by
     * default, so logging is off until enabled.
     */
    private static volatile boolean sLoggable;

    private BLog() {
    }

    public static void setLoggable(boolean loggable) {
        sLoggable = loggable;
    }

    private static String format(String fmt, Object... args) {
        // Skips String.format when there are no arguments, so a message with a literal % is logged
        // as is, e.g. d(tag, "100%") does not throw.
        return args == null || args.length == 0 ? fmt : String.format(fmt, args);
    }

    public static void v(String tag, String fmt, Object... args) {
        if (sLoggable) Log.v(tag, format(fmt, args));
    }

    public static void v(String tag, Throwable t) {
        if (sLoggable) Log.v(tag, "", t);
    }

    public static void d(String tag, String fmt, Object... args) {
        if (sLoggable) Log.d(tag, format(fmt, args));
    }

    public static void d(String tag, Throwable t) {
        if (sLoggable) Log.d(tag, "", t);
    }

    public static void i(String tag, String fmt, Object... args) {
        if (sLoggable) Log.i(tag, format(fmt, args));
    }

    public static void w(String tag, String fmt, Object... args) {
        if (sLoggable) Log.w(tag, format(fmt, args));
    }

    public static void w(String tag, Throwable t) {
        if (sLoggable) Log.w(tag, t);
    }

    public static void e(String tag, String fmt, Object... args) {
        if (sLoggable) Log.e(tag, format(fmt, args));
    }

    public static void e(String tag, Throwable t) {
        if (sLoggable) Log.e(tag, "", t);
    }
}

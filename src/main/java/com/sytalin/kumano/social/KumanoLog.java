/*
 * Forwards each call to the matching android.util.Log method only when the debug flag is on; with
 * the flag off, each logging method returns 0 and isLoggable returns false without touching Log.
 */
package com.sytalin.kumano.social;

import android.util.Log;

public class KumanoLog {
    /**
     * Read once at class initialization, so a later change in what Constants.isDebug returns does
     * not switch logging on or off.
     */
    private static final boolean IS_DEBUG = Constants.isDebug();

    public static int v(String tag, String msg) {
        if (!IS_DEBUG) return 0;
        return Log.v(tag, msg);
    }

    public static int d(String tag, String msg) {
        if (!IS_DEBUG) return 0;
        return Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        if (!IS_DEBUG) return 0;
        return Log.i(tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        if (!IS_DEBUG) return 0;
        return Log.i(tag, msg, tr);
    }

    /**
     * With the flag off this answers false even when the system would allow the tag and level,
     * matching the other methods, which log nothing in that case.
     */
    public static boolean isLoggable(String tag, int level) {
        if (!IS_DEBUG) return false;
        return Log.isLoggable(tag, level);
    }

    public static int w(String tag, String msg) {
        if (!IS_DEBUG) return 0;
        return Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        if (!IS_DEBUG) return 0;
        return Log.w(tag, msg, tr);
    }

    public static int w(String tag, Throwable tr) {
        if (!IS_DEBUG) return 0;
        return Log.w(tag, tr);
    }

    public static int e(String tag, String msg) {
        if (!IS_DEBUG) return 0;
        return Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        if (!IS_DEBUG) return 0;
        return Log.e(tag, msg, tr);
    }
}

/*
 * Wraps android.util.Log, sending every message under one fixed tag, which getLogger sets to a
 * class's simple name. Each level method forwards to the matching Log call.
 */
package jp.co.cyberagent.miami.logger;

import android.util.Log;

public class MiamiLogger {
    private String tag;

    MiamiLogger(String tag) {
        this.tag = tag;
    }

    /**
     * Each call builds a new logger, and nothing is cached.
     */
    public final static MiamiLogger getLogger(Class<?> c) {
        return new MiamiLogger(c.getSimpleName());
    }

    public void debug(String msg) {
        Log.d(tag, msg);
    }

    public void debug(String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public void info(String msg) {
        Log.i(tag, msg);
    }

    public void info(String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public void warn(String msg) {
        Log.w(tag, msg);
    }

    public void warning(String msg) {
        warn(msg);
    }

    public void warn(String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }

    public void error(String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * Logs at verbose level through Log.v.
     */
    public void vervose(String msg) {
        Log.v(tag, msg);
    }

    public void vervose(String msg, Throwable tr) {
        Log.v(tag, msg, tr);
    }
}

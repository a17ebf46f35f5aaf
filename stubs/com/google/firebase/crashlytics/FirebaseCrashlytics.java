/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not here). It keeps
 * what a report would carry (user id, custom keys, log lines) and, instead of uploading, writes
 * each recorded non-fatal exception with that context to the device log under the tag
 * "FirebaseCrashlytics".
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final int MAX_LOG_LINES = 64;
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private String userId = "";
    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private final List<String> logLines = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        // This returns the one instance at any time, while Firebase's getInstance throws if
        // FirebaseApp has not been initialized.
        return INSTANCE;
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier == null ? "" : identifier;
        Log.i(TAG, "user id: " + userId);
    }

    public synchronized void log(String message) {
        if (logLines.size() == MAX_LOG_LINES) {
            logLines.remove(0);
        }
        logLines.add(message);
        Log.d(TAG, "log: " + message);
    }

    public synchronized void setCustomKey(String key, String value) {
        // Keys are not capped here, while Crashlytics keeps at most 64 custom keys.
        customKeys.put(key, value);
    }

    public synchronized void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "recordException called with null");
            return;
        }
        Log.e(TAG, "non-fatal: " + throwable + " user=" + userId + " keys=" + customKeys
                + " logs=" + logLines, throwable);
    }
}

package jp.co.cyberagent.miami.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FirebaseCrashlyticsUtil {
    /**
     * Set User ID in Crashlytics
     * @param userId user's ID
     */
    public static void setUserId(String userId) {
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

    /**
     * Record an error as a non-fatal exception in Crashlytics
     * @param type Error type
     * @param reason Error reason
     */
    public static void logException(String type, String reason) {
        FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
        instance.log("Error: " + type);
        instance.setCustomKey("error_type", type);
        instance.setCustomKey("error_reason", reason);
        // The message is type and reason joined by a dot; for example, type "Login" and reason
        // "Timeout" give "Login.Timeout".
        Exception exception = new Exception(type + "." + reason);
        // The real call stack is replaced by one synthetic frame named after the type, so the
        // report does not depend on the caller. A line number of -2 marks the frame as native.
        exception.setStackTrace(new StackTraceElement[]{
                new StackTraceElement("FirebaseCrashlyticsUtil::logException", type, null, -2)
        });
        instance.recordException(exception);
    }

    /**
     * Leave breadcrumb in Crashlytics report
     * @param title Title of breadcrumb
     * @param keys Keys of the information
     * @param values Values of the information
     */
    public static void leaveBreadcrumb(String title, String[] keys, String[] values) {
        FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
        instance.log(title);
        // Custom keys are set only for non-null arrays of equal length; otherwise only the title
        // is logged.
        if (keys != null && values != null && keys.length == values.length) {
            for (int i = 0; i < keys.length; i++) {
                instance.setCustomKey(keys[i], values[i]);
            }
        }
    }
}

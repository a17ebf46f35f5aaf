/*
 * Stand-in for the Android support library's PermissionChecker (com.android.support:support-compat),
 * which Dexter 5.0.0 is built against and which is not on this build's class path. Only what Dexter
 * calls: whether this process holds a permission, asked of the platform.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public final class PermissionChecker {
    private PermissionChecker() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}

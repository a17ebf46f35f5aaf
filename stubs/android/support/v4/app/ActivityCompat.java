/*
 * Stand-in for the Android support library's ActivityCompat (com.android.support:support-compat),
 * which Dexter 5.0.0 is built against and which is not on this build's class path. Only what Dexter
 * calls: the runtime permission request and its rationale test, passed to the platform Activity
 * (minSdk 26, so always the API 23+ path), and the result callback interface DexterActivity
 * implements.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}

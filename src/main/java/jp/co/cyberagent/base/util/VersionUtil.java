/*
 * Static helpers about the running platform and app: an API-level check against Lollipop, and the
 * installed versionName looked up in PackageManager for the app's own package.
 */
package jp.co.cyberagent.base.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Android and app version facts.
 */
public final class VersionUtil {

    private VersionUtil() {
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The app's versionName, or null when it cannot be read.
     */
    public static String getAppVersionName(Context context) {
        try {
            // Flags 0 asks only for the basic PackageInfo.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

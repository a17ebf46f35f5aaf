/*
 * Snapshot of the device model, OS version and a fixed OS name. equals compares all three fields;
 * any null argument gives false, and fields that are null on both sides count as equal.
 */
package jp.co.cyberagent.base;

import android.os.Build;
import android.text.TextUtils;

class DeviceInfo {
    public String osVersion;
    public String osName;
    public String modelName;

    public static DeviceInfo getCurrentInfo() {
        DeviceInfo info = new DeviceInfo();
        info.modelName = Build.MODEL;
        info.osVersion = Build.VERSION.RELEASE;
        info.osName = "Android";
        return info;
    }

    public boolean equals(DeviceInfo info) {
        return info != null && TextUtils.equals(modelName, info.modelName)
                && TextUtils.equals(osVersion, info.osVersion)
                && TextUtils.equals(osName, info.osName);
    }
}

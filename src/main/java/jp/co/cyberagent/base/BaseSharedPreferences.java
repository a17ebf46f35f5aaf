/*
 * Typed access to the private preferences file named by NAME. Each call to to() builds a new
 * helper over that file. Each key has a put/get pair that delegates to SharedPreferenceHelper's
 * string, boolean and object accessors. The device-connect key can also be removed.
 */
package jp.co.cyberagent.base;

import android.content.Context;

import jp.co.cyberagent.base.util.SharedPreferenceHelper;

class BaseSharedPreferences extends SharedPreferenceHelper {

    private static final String NAME = "cabase";
    private static final String KEY_DEVICE_INFO = "device_info";
    private static final String KEY_APP_VERSION_NAME = "app_version_name";
    private static final String KEY_OLD_PARROT_MIGRATION = "old_parrot_migration";
    private static final String KEY_DEVICE_CONNECT = "device_connect";

    private BaseSharedPreferences(Context context) {
        super(context, NAME, Context.MODE_PRIVATE);
    }

    public static BaseSharedPreferences to(Context context) {
        return new BaseSharedPreferences(context);
    }

    public void putDeviceInfo(DeviceInfo deviceInfo) {
        putObject(KEY_DEVICE_INFO, deviceInfo);
    }

    public DeviceInfo getDeviceInfo() {
        // Reads back what putDeviceInfo stored under the same key, through the helper's object
        // accessor.
        return getObject(KEY_DEVICE_INFO, DeviceInfo.class);
    }

    public void putAppVersionName(String versionName) {
        putString(KEY_APP_VERSION_NAME, versionName);
    }

    public String getAppVersionName() {
        // Returns an empty string, not null, when no version name has been stored.
        return getString(KEY_APP_VERSION_NAME, "");
    }

    public void putOldParrotMigration() {
        // Only ever writes true; nothing here writes false.
        putBoolean(KEY_OLD_PARROT_MIGRATION, true);
    }

    public Boolean getOldParrotMigration() {
        // Returns false until putOldParrotMigration has been called.
        return getBoolean(KEY_OLD_PARROT_MIGRATION, false);
    }

    public void putDeviceConnect(String key) {
        putString(KEY_DEVICE_CONNECT, key);
    }

    public void removeDeviceConnect() {
        remove(KEY_DEVICE_CONNECT);
    }

    public String getDeviceConnect() {
        // Returns an empty string after removeDeviceConnect or before any key is stored.
        return getString(KEY_DEVICE_CONNECT, "");
    }
}

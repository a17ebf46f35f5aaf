/*
 * Wraps one SharedPreferences file, opened in the constructor, and gives subclasses protected
 * typed reads and writes by key. Every write goes through apply(), which updates the in-memory
 * values at once and commits to disk in the background. Objects are stored as the JSON text from
 * JsonUtil and rebuilt by parsing that text on each read.
 */
package jp.co.cyberagent.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

/**
 * One SharedPreferences file; objects are kept as JSON strings.
 */
public class SharedPreferenceHelper {

    private final SharedPreferences mPreferences;

    protected SharedPreferenceHelper(Context context, String name, int mode) {
        mPreferences = context.getSharedPreferences(name, mode);
    }

    protected void putString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    protected String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    protected void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    protected boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    protected void putObject(String key, Object value) {
        putString(key, JsonUtil.toJson(value));
    }

    /**
     * The stored object, or null when none is stored or it cannot be read.
     */
    protected <T> T getObject(String key, Class<T> clazz) {
        try {
            // A missing key makes getString return null, and parsing null yields null, so a
            // missing value and an unparsable one both end up as null.
            return JsonUtil.toObject(getString(key, null), clazz);
        } catch (IOException e) {
            return null;
        }
    }

    protected void remove(String key) {
        mPreferences.edit().remove(key).apply();
    }
}

/*
 * Reads a string entry from a Bundle as a String, Boolean or Integer, returning the caller's
 * default when the key is absent or the conversion throws.
 */
package com.raltalix.utils;

import android.os.Bundle;

public class BundleUtils {
    public static String getValue(Bundle src, String defaultValue, String key) {
        if (!src.containsKey(key)) {
            return defaultValue;
        }
        try {
            String value = src.getString(key);
            // A null value becomes the text "null" here, not the default.
            return String.valueOf(value);
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    public static Boolean getValue(Bundle src, Boolean defaultValue, String key) {
        if (!src.containsKey(key)) {
            return defaultValue;
        }
        try {
            String value = src.getString(key);
            // Boolean.valueOf never throws, so any value other than "true" (ignoring case),
            // including null, gives false.
            return Boolean.valueOf(value);
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    public static Integer getValue(Bundle src, Integer defaultValue, String key) {
        if (!src.containsKey(key)) {
            return defaultValue;
        }
        try {
            String value = src.getString(key);
            // Null or non-numeric text such as "abc" throws here, so the default is returned,
            // while "12" gives 12.
            return Integer.valueOf(value);
        } catch (Throwable e) {
            return defaultValue;
        }
    }
}

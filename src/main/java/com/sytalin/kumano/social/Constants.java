/*
 * Shared-preferences file name and key base, and a natively implemented debug check.
 */
package com.sytalin.kumano.social;

public abstract class Constants {
    public static final String SHARED_PREFS_NAME = "kumano_prefs";
    public static final String SHARED_PREFS_KEY_BASE = "token";
    public static native boolean isDebug();
}

/*
 * Stand-in for the Facebook Android SDK 4.x (com.facebook.FacebookSdk): initialisation, and the
 * request codes of the SDK's activities (from 0xface: login, then share).
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static final int CALLBACK_OFFSET = 0xface;
    private static Context sApplicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
        }
        // Keeps only the application context; the real SDK also reads the app id from the manifest
        // metadata.
        sApplicationContext = applicationContext.getApplicationContext();
    }

    public static synchronized Context getApplicationContext() {
        if (sApplicationContext == null) {
            throw new FacebookException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
        return sApplicationContext;
    }

    public static int getCallbackRequestCodeOffset() {
        return CALLBACK_OFFSET;
    }
}

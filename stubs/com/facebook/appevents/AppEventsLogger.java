/*
 * Stand-in for the Facebook Android SDK 4.x (com.facebook.appevents.AppEventsLogger): would mark the
 * app active or inactive for Facebook's app events. There is no event server here, so it only checks,
 * as the real SDK does, that the SDK was initialised first.
 */
package com.facebook.appevents;

import android.content.Context;

import com.facebook.FacebookSdk;

public class AppEventsLogger {
    public static synchronized void activateApp(Context context) {
        FacebookSdk.getApplicationContext();
    }

    public static synchronized void deactivateApp(Context context) {
        FacebookSdk.getApplicationContext();
    }
}

/*
 * Stand-in for the Adjust attribution SDK (an outside ad-attribution service, not here): it takes
 * the deep links the app hands it and reports nothing anywhere. The device's Adjust id (adid) comes
 * from Adjust's servers, so there is none (null) unless a test's own call to setAdid names one;
 * getAdid answers on a thread of the SDK's own.
 */
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class Adjust {
    private static final String TAG = "Adjust";

    private static String adid = null;

    public static void appWillOpenUrl(Uri url, Context context) {
        Log.d(TAG, "appWillOpenUrl: " + url);
    }

    public static synchronized void setAdid(String id) {
        adid = id;
    }

    public static void getAdid(final OnAdidReadListener listener) {
        final String id;
        synchronized (Adjust.class) {
            id = adid;
        }
        new Thread(() -> listener.onAdidRead(id), "Adjust").start();
    }
}

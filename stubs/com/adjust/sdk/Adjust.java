/*
 * Stand-in for the Adjust attribution SDK (an outside ad-attribution service, not here): it takes
 * the deep links the app hands it and reports nothing anywhere.
 */
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class Adjust {
    private static final String TAG = "Adjust";

    public static void appWillOpenUrl(Uri url, Context context) {
        Log.d(TAG, "appWillOpenUrl: " + url);
    }
}

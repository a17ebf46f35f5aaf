/*
 * Part of the Google Mobile Ads stand-in (not a class of the real SDK): decides what an ad request
 * gets. There is no ad server here, so every request answers "no fill" (ERROR_CODE_NO_FILL), except
 * for Google's published demo ad units ("/6499/example/..." for Ad Manager), which always serve a
 * test ad, as they do for real apps. A request without an ad unit is an invalid request. A
 * full-screen ad is shown in AdActivity; closing that activity tells the ad's owner.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public final class AdInventory {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NO_FILL = 3;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AdInventory() {
    }

    /** Answers the request later on the main thread: 0 means an ad was served, else an error code. */
    public static void request(String adUnitId, ResultReceiver receiver) {
        final int result;
        if (adUnitId == null || adUnitId.isEmpty()) {
            result = ERROR_CODE_INVALID_REQUEST;
        } else if (adUnitId.startsWith("/6499/example/")) {
            result = 0;
        } else {
            result = ERROR_CODE_NO_FILL;
        }
        MAIN.post(() -> receiver.onResult(result));
    }

    private static Runnable sOnFullScreenClosed;

    /** Opens AdActivity over the given context; onClosed runs on the main thread once it is closed. */
    public static void showFullScreen(Context context, Runnable onClosed) {
        sOnFullScreenClosed = onClosed;
        Intent intent = new Intent(context, AdActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    static void fullScreenClosed() {
        Runnable onClosed = sOnFullScreenClosed;
        sOnFullScreenClosed = null;
        if (onClosed != null) {
            onClosed.run();
        }
    }

    public interface ResultReceiver {
        void onResult(int errorCode);
    }
}

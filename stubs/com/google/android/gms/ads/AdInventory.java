/*
 * Part of the Google Mobile Ads stand-in (not a class of the real SDK): decides what an ad request
 * gets. There is no ad server here, so every request answers "no fill" (ERROR_CODE_NO_FILL), except
 * for the ad units a test's own call to fill names. A request without an ad unit is an invalid
 * request. A full-screen ad is shown in AdActivity; closing that activity tells the ad's owner.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class AdInventory {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NO_FILL = 3;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Set<String> sFilled = new HashSet<>();

    private AdInventory() {
    }

    /** Makes requests for that ad unit serve an ad (only a test calls this). */
    public static synchronized void fill(String adUnitId) {
        sFilled.add(adUnitId);
    }

    /** Answers the request later on the main thread: 0 means an ad was served, else an error code. */
    public static void request(String adUnitId, ResultReceiver receiver) {
        final int result;
        if (adUnitId == null || adUnitId.isEmpty()) {
            result = ERROR_CODE_INVALID_REQUEST;
        } else if (isFilled(adUnitId)) {
            result = 0;
        } else {
            result = ERROR_CODE_NO_FILL;
        }
        MAIN.post(() -> receiver.onResult(result));
    }

    private static synchronized boolean isFilled(String adUnitId) {
        return sFilled.contains(adUnitId);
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

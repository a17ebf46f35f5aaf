/*
 * Stand-in for the CA Reward MediaSDK (jp.co.mediasdk.MediaSDK), a vendor SDK for rewarded video ads
 * (PVA) whose ad server cannot be reached here. It keeps the global settings (setObject) and the
 * listener, checks that the SDK is initialised and that the settings a request needs are there, and
 * answers every request "no ad". Its messages are JSON objects (the vendor's own format is not
 * known here): {"event": "requestAd" | "requestViewLimit" | "openPVAView", "placement": ...,
 * "result": "noAd"} ("limit": 0 for requestViewLimit), or {"event": ..., "result": "error",
 * "message": ...}. They reach the listener on the main thread.
 */
package jp.co.mediasdk;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.co.mediasdk.mscore.listener.pva.MSPVAListener;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaSDK {
    private static final String TAG = "MediaSDK";
    private static final String[] REQUIRED = { "m_id", "sdk_token", "media_user_id", "placement" };
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static Application sApplication;
    private static final Map<String, String> sObjects = new HashMap<>();
    private static MSPVAListener sListener;
    private static boolean sDebug;

    public static synchronized void initialize(Application application, String packageName) {
        sApplication = application;
    }

    public static synchronized void setObject(String key, String value) {
        sObjects.put(key, value);
    }

    public static synchronized void setPVAListener(MSPVAListener listener) {
        sListener = listener;
    }

    public static void setDebugOn() {
        sDebug = true;
    }

    /** There is no ad to show, so no view opens; the listener hears why. */
    public static void openPVAView(Activity activity) {
        answer("openPVAView", null);
    }

    static synchronized void answer(String event, Integer limit) {
        JSONObject message = new JSONObject();
        try {
            message.put("event", event);
            String missing = null;
            for (String key : REQUIRED) {
                String value = sObjects.get(key);
                if (missing == null && (value == null || value.isEmpty())) {
                    missing = key;
                }
            }
            if (sApplication == null || missing != null) {
                message.put("result", "error");
                message.put("message", sApplication == null ? "MediaSDK is not initialized" : missing + " is not set");
            } else {
                message.put("placement", sObjects.get("placement"));
                message.put("result", "noAd");
                if (limit != null) {
                    message.put("limit", limit);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final MSPVAListener listener = sListener;
        final String text = message.toString();
        if (sDebug) {
            Log.d(TAG, text);
        }
        if (listener != null) {
            MAIN.post(() -> listener.onPVAMessage(text));
        }
    }
}

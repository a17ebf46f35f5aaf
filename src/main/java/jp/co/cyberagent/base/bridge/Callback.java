/*
 * onResult has no Java body; calling it enters native code, so its library must already be loaded.
 */
package jp.co.cyberagent.base.bridge;

/**
 * Made by native code and handed to Bridge; each result goes back to native code through
 * onResult(id, resultJson, errorJson), null standing for an absent value.
 */
public class Callback {

    public native void onResult(int id, String result, String error);
}

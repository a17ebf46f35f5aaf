/*
 * Receives the adid from the Adjust SDK and hands it to native code, choosing the native entry
 * point by whether a nonzero callback id was given at construction.
 */
package com.adjust.sdk;

public class Adjust2dxAdidCallback
        implements OnAdidReadListener {

    /**
     * Zero, from the no-argument constructor, means no id; any other value is passed back to
     * native code with the adid.
     */
    private long callbackId;

    public Adjust2dxAdidCallback() {
        callbackId = 0;
    }

    public Adjust2dxAdidCallback(long callbackId) {
        this.callbackId = callbackId;
    }

    // callback from Adjust SDK
    @Override
    public void onAdidRead(String adid) {
        if (callbackId != 0) {
            // id was set, callback the plugin
            adidReadWithId(adid, callbackId);
        } else {
            // no id was defined, callback the user
            adidRead(adid);
        }
    }

    // retrieve info to the C++ plugin and back to the user
    public native void adidReadWithId(String adid, long callbackId);
    // retrieve info directly back to the user
    public native void adidRead(String adid);
}

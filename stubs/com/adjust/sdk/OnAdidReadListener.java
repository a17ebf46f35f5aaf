/*
 * Stand-in for the Adjust SDK (com.adjust.sdk.OnAdidReadListener): receives the device's Adjust id
 * (adid) once the SDK knows it.
 */
package com.adjust.sdk;

public interface OnAdidReadListener {
    void onAdidRead(String adid);
}

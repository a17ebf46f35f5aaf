/*
 * Stand-in for Google Play services' availability helper (a program of the device, not here):
 * shows a plain dialog naming the error.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        if (activity == null) {
            return false;
        }
        // Any code gets a dialog; the real helper returns false for codes the user cannot resolve.
        new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
}

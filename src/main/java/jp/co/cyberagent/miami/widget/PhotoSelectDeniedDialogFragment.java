/*
 * Builds a two-button AlertDialog in onCreateDialog. The positive button opens the system
 * application-details settings screen for this app's package, and the negative button, which has
 * no listener, only closes the dialog.
 */
package jp.co.cyberagent.miami.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import jp.co.cyberagent.miami.R;

/**
 * Tells the user that access to their photos was denied, and offers the app's settings page where
 * it can be granted.
 */
public class PhotoSelectDeniedDialogFragment extends DialogFragment {

    /**
     * The framework needs a public no-argument constructor to recreate the fragment after a
     * configuration change or a process restart.
     */
    public PhotoSelectDeniedDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.storage_read_denied_dialog_title)
                .setMessage(R.string.storage_read_denied_dialog_message)
                .setPositiveButton(R.string.go_to_permission_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package: URI, built from the activity's own package name, tells the
                        // settings screen which app's details to show.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getActivity().getPackageName(), null));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.close, null)
                .create();
    }
}

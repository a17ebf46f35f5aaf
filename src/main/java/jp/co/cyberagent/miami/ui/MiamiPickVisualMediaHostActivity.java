/*
 * Opens the system photo picker, limited to images, and reports the outcome through the
 * ResultReceiver carried in the launch Intent. onCreate launches the picker once, and deliver
 * sends RESULT_OK with the Uri under EXTRA_RESULT_URI, or RESULT_CANCELED. The shared
 * resultDelivered flag lets deliver and onDestroy send at most one result between them.
 */
package jp.co.cyberagent.miami.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Host activity that launches the photo picker.
 * The result is forwarded to the caller via the ResultReceiver
 * carried in the launching Intent.
 */
public class MiamiPickVisualMediaHostActivity extends ComponentActivity {
    public static final String EXTRA_RESULT_RECEIVER =
            "jp.co.cyberagent.miami.ui.MiamiPickVisualMediaHostActivity.EXTRA_RESULT_RECEIVER";
    public static final String EXTRA_RESULT_URI =
            "jp.co.cyberagent.miami.ui.MiamiPickVisualMediaHostActivity.EXTRA_RESULT_URI";

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is STARTED.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> pickMediaLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                    this::deliver);

    private ResultReceiver receiver;
    /**
     * Set by whichever of deliver or onDestroy reports first.
     */
    private boolean resultDelivered;

    public static void launch(ComponentActivity from, ResultReceiver receiver) {
        Intent intent = new Intent(from, MiamiPickVisualMediaHostActivity.class);
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
        from.startActivity(intent);
    }

    public static void launch(Activity from, ResultReceiver receiver) {
        Intent intent = new Intent(from, MiamiPickVisualMediaHostActivity.class);
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
        // Without a receiver there is nobody to report to, so the screen closes without opening
        // the picker.
        if (receiver == null) {
            finish();
            return;
        }
        if (savedInstanceState != null) {
            // Activity recreated — the pending picker result is delivered
            // to the registered ActivityResultLauncher.
            return;
        }
        // Reached only on a fresh start, so recreation never opens a second picker.
        PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build();
        pickMediaLauncher.launch(request);
    }

    @Override
    protected void onDestroy() {
        // Skipped during configuration changes because the recreated instance will receive the
        // picker result instead.
        if (!resultDelivered && receiver != null && !isChangingConfigurations()) {
            resultDelivered = true;
            receiver.send(Activity.RESULT_CANCELED, Bundle.EMPTY);
        }
        super.onDestroy();
    }

    private void deliver(Uri uri) {
        if (resultDelivered) return;
        resultDelivered = true;
        if (receiver != null) {
            // The contract yields null when the user backs out without choosing.
            if (uri != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(EXTRA_RESULT_URI, uri);
                receiver.send(Activity.RESULT_OK, bundle);
            } else {
                receiver.send(Activity.RESULT_CANCELED, Bundle.EMPTY);
            }
        }
        // finish leads to onDestroy, where the already-set flag stops a second send.
        finish();
    }
}

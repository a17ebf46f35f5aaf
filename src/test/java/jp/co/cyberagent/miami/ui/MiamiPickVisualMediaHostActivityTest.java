/*
 * Checks the round trip of the media-pick host activity. MainActivity launches it with a
 * ResultReceiver, the host opens the system photo picker for images, and the picker's result comes
 * back through that receiver. The receiver turns each delivery into "code uri" in answers, so a
 * single list shows how many results arrived, in which order and with which uri. Each run builds
 * the host from the intent MainActivity started, answers its picker with receiveResult and
 * destroys it. The final check therefore also shows that teardown adds no extra answer.
 */
package jp.co.cyberagent.miami.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.miami.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MiamiPickVisualMediaHostActivityTest {
    private ActivityController<MainActivity> controller;
    private final List<String> answers = new ArrayList<>();
    /**
     * With a null Handler, ResultReceiver runs onReceiveResult straight away on the sending
     * thread, so answers fills without a looper being run.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            // Every delivery must carry a Bundle, even a cancel; a cancel holds no uri, which
            // yields for example "0 null", since RESULT_CANCELED is 0 and RESULT_OK is -1.
            Uri uri = data.getParcelable(MiamiPickVisualMediaHostActivity.EXTRA_RESULT_URI);
            answers.add(resultCode + " " + uri);
        }
    };

    @Before
    public void start() {
        controller = Game.start();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Launches the host from the game's activity and returns it with the picker it opened. */
    private ActivityController<MiamiPickVisualMediaHostActivity> launch() {
        // The started intent is the only link between the two activities: building the host from
        // it hands over what launch put in it, the receiver included.
        MiamiPickVisualMediaHostActivity.launch(controller.get(), receiver);
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        ActivityController<MiamiPickVisualMediaHostActivity> host =
                Robolectric.buildActivity(MiamiPickVisualMediaHostActivity.class, started).setup();
        return host;
    }

    @Test
    public void aPickedImageComesBackOnceAsOkAndACancelOnceAsCanceled() {
        ActivityController<MiamiPickVisualMediaHostActivity> host = launch();
        // The picker is started during setup; its action and type confirm a request for images
        // through ACTION_PICK_IMAGES.
        ShadowActivity.IntentForResult picker = shadowOf(host.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        Uri picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/42");
        shadowOf(host.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // An OK result finishes the host at once.
        assertTrue(host.get().isFinishing());
        host.pause().stop().destroy();

        host = launch();
        picker = shadowOf(host.get()).getNextStartedActivityForResult();
        // A cancel comes back with null data.
        shadowOf(host.get()).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        host.pause().stop().destroy();

        assertEquals(List.of(Activity.RESULT_OK + " " + picked, Activity.RESULT_CANCELED + " null"), answers);
    }
}

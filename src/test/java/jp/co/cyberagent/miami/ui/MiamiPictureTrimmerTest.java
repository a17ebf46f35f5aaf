/*
 * Tests the picture trimmer with native graphics on a 320×480 dp xhdpi screen. The test writes a
 * single-colour 1600×1200 PNG, shows the trimmer on it, and checks that Enter hands the game the
 * original path together with a 640×640 trimmed PNG of that colour, after which the trimmer leaves
 * the view tree. The same trimmer is then shown twice more. The first time checks that Cancel
 * reports its pointer; the second uses a missing file to check that Cancel still works when no
 * image loads. The shadow records both native callbacks in Game.natives.
 */
package jp.co.cyberagent.miami.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import jp.co.cyberagent.miami.GameThread;
import jp.co.cyberagent.miami.MainActivity;
import jp.co.cyberagent.miami.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-xhdpi", shadows = MiamiPictureTrimmerTest.ShadowTrimmer.class)
public class MiamiPictureTrimmerTest {

    @Implements(MiamiPictureTrimmer.class)
    public static class ShadowTrimmer {
        /**
         * The pick entry records both paths but no pointer, and the cancel entry records only the
         * pointer.
         */
        @Implementation protected void onPickImage(long p, String original, String trimmed) { Game.natives.add("pick " + original + " " + trimmed); }
        @Implementation protected void onCancel(long p) { Game.natives.add("cancel " + p); }
    }

    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        controller = Game.start();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void enterWritesTheTrimmedSquareAndCancelCancels() throws Exception {
        // Because the image is one solid colour, every crop has the same centre pixel, so the
        // written file can be compared exactly.
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 30, 60));
        File photo = new File(controller.get().getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MiamiPictureTrimmer trimmer = GameThread.call(() -> new MiamiPictureTrimmer(12));
        Game.run(() -> {
            trimmer.setImagePath(photo.getPath());
            trimmer.setEnterButtonTitle("Use");
            trimmer.show();
        });
        SubsamplingScaleImageView preview = controller.get().findViewById(R.id.picture_trimmer_preview);
        // The screen three parents above the preview is kept so the test can later check that it
        // was detached.
        View trimmerScreen = (View) preview.getParent().getParent().getParent();
        Game.until(preview::hasImage);

        controller.get().findViewById(R.id.picture_trimmer_enter).performClick();
        GameThread.await(() -> !Game.natives.isEmpty()); // without drawing: the save reads the preview meanwhile
        String trimmed = new File(controller.get().getCacheDir(), "trimmed.png").getPath();
        assertEquals(Collections.singletonList("pick " + photo.getPath() + " " + trimmed), Game.natives);
        Bitmap written;
        try (FileInputStream in = new FileInputStream(trimmed)) {
            written = BitmapFactory.decodeStream(in);
        }
        assertEquals(Arrays.asList(640, 640), Arrays.asList(written.getWidth(), written.getHeight()));
        // PNG is lossless, so the centre pixel must equal the source colour exactly, unlike the
        // picker's JPEG range check.
        assertEquals(Color.rgb(200, 30, 60), written.getPixel(320, 320));
        Game.frames();
        assertFalse(trimmer.isShown());
        // Closing detaches the trimmer's screen from its parent, not only hiding it.
        assertNull(trimmerScreen.getParent());

        Game.natives.clear();
        Game.run(trimmer::show);
        Game.frames();
        controller.get().findViewById(R.id.picture_trimmer_cancel).performClick();
        Game.gl();
        assertEquals(Collections.singletonList("cancel 12"), Game.natives);

        // an image that can't be read: nothing shows, and cancel still leaves the trimmer
        Game.frames();
        Game.natives.clear();
        Game.run(trimmer::show);
        Game.frames();
        // The path is set to a missing file after show, so no image ever appears.
        Game.run(() -> trimmer.setImagePath(new File(controller.get().getFilesDir(), "gone.png").getPath()));
        View cancel = controller.get().findViewById(R.id.picture_trimmer_cancel);
        // The click is repeated inside Game.until until a cancel is recorded, so the check does
        // not depend on when the failed load settles; the assertion below then shows only one
        // cancel arrived.
        Game.until(() -> cancel.performClick() && !Game.natives.isEmpty());
        assertEquals(Collections.singletonList("cancel 12"), Game.natives);
    }
}

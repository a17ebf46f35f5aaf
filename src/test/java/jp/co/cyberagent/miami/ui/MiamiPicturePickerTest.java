/*
 * Tests the picture picker with native graphics on a 320×480 dp xhdpi screen, against a device
 * media store that holds three images in two albums. The shadow turns the picker's two native
 * callbacks into strings in Game.natives, so each test asserts what the game would receive. Calls
 * to the picker go through GameThread.call or Game.run, as the game's own calls would, and
 * Game.until waits for work the picker finishes later, such as previews and thumbnails. The tests
 * cover choosing an album and picking, cancelling, a denied read permission and an unreadable
 * image.
 */
package jp.co.cyberagent.miami.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;

import jp.co.cyberagent.miami.GameThread;
import jp.co.cyberagent.miami.MainActivity;
import jp.co.cyberagent.miami.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-xhdpi", shadows = MiamiPicturePickerTest.ShadowPicker.class)
public class MiamiPicturePickerTest {

    @Implements(MiamiPicturePicker.class)
    public static class ShadowPicker {
        /**
         * Each entry records the pointer and the path, for example "pick 13" followed by the path.
         * An empty path leaves "pick 15 " with a trailing space, which the last test expects.
         */
        @Implementation protected void onPickImage(long p, String path) { Game.natives.add("pick " + p + " " + path); }
        @Implementation protected void onClosePickImage(long p) { Game.natives.add("close " + p); }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File pictures;

    @Before
    public void start() throws Exception {
        controller = Game.start();
        activity = controller.get();
        DeviceMediaStore.install();
        pictures = new File(activity.getFilesDir(), "Pictures");
        // Screenshots gets one blue 720×1280 image and Camera gets two 1600×1200 images, so the
        // album list later shows the counts 1 and 2.
        DeviceMediaStore.add(pictures, "Screenshots", "shot.png", Color.BLUE, 720, 1280, 300);
        DeviceMediaStore.add(pictures, "Camera", "old.jpg", Color.GREEN, 1600, 1200, 100);
        DeviceMediaStore.add(pictures, "Camera", "new.jpg", Color.rgb(200, 30, 60), 1600, 1200, 200);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void showListsAlbumsAndThumbnailsAndEnterGivesThePickedImageThenCancelCloses() throws Exception {
        // The read permission is granted before show, so the picker skips the request that the
        // denial test walks through.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The 13 comes back as the pointer in each callback. "Camera" is the album shown first, as
        // the group-name check confirms.
        MiamiPicturePicker picker = GameThread.call(() -> new MiamiPicturePicker(13, "Camera"));
        Game.run(() -> {
            picker.setEnterButtonTitle("Use");
            picker.show();
        });
        SubsamplingScaleImageView preview = activity.findViewById(R.id.picture_picker_preview);
        GridView grid = activity.findViewById(R.id.picture_picker_thumbnail_grid);
        // Checking the child count alone could pass before the second thumbnail's drawable is set,
        // so the wait also requires that drawable and the preview image.
        Game.until(() -> preview.hasImage() && grid.getChildCount() == 2
                && ((ImageView) grid.getChildAt(1).findViewById(R.id.picture_picker_thumbnail)).getDrawable() != null);
        assertTrue(picker.isShown());
        assertEquals("Camera", ((TextView) activity.findViewById(R.id.picture_picker_asset_group_name)).getText().toString());
        assertEquals("Use", ((TextView) activity.findViewById(R.id.picture_picker_enter)).getText().toString());

        // Tapping the album name opens the album list, and Game.frames lets it lay out. Each row
        // reads name then count, with Camera 2 listed before Screenshots 1.
        activity.findViewById(R.id.picture_picker_assetgroup_name_container).performClick();
        Game.frames();
        ListView albums = activity.findViewById(R.id.assetgroup_list);
        assertEquals(2, albums.getChildCount());
        assertEquals("Camera 2", rowText(albums.getChildAt(0)));
        assertEquals("Screenshots 1", rowText(albums.getChildAt(1)));
        // Clicking row 1 switches to Screenshots: the grid then holds its single image and the
        // header shows its name.
        albums.performItemClick(albums.getChildAt(1), 1, 0);
        Game.until(() -> grid.getChildCount() == 1 && preview.getVisibility() == View.VISIBLE
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.picture_picker_thumbnail)).getDrawable() != null);
        assertEquals("Screenshots", ((TextView) activity.findViewById(R.id.picture_picker_asset_group_name)).getText().toString());

        // Enter writes the pick to tmp.jpg in the cache directory; the callback is read after
        // Game.gl.
        activity.findViewById(R.id.picture_picker_enter).performClick();
        Game.gl();
        String path = new File(activity.getCacheDir(), "tmp.jpg").getPath();
        assertEquals(Collections.singletonList("pick 13 " + path), Game.natives);
        Bitmap written;
        try (FileInputStream in = new FileInputStream(path)) {
            written = BitmapFactory.decodeStream(in);
        }
        // The output is 640×640 even though the source is 720×1280. Because it is JPEG the centre
        // pixel is only checked within a range: blue above 240 and red below 16. The hex message
        // shows the actual colour on failure.
        assertEquals(Arrays.asList(640, 640), Arrays.asList(written.getWidth(), written.getHeight()));
        int center = written.getPixel(320, 320);
        assertTrue(Integer.toHexString(center), Color.blue(center) > 240 && Color.red(center) < 16);
        Game.frames();
        // After a few frames the picker is no longer shown.
        assertFalse(picker.isShown());

        // The same picker is shown again, and cancelling reports only "close 13".
        Game.natives.clear();
        Game.run(picker::show);
        Game.until(preview::hasImage);
        Game.frames();
        activity.findViewById(R.id.picture_picker_cancel).performClick();
        Game.gl();
        assertEquals(Collections.singletonList("close 13"), Game.natives);
    }

    @Test
    public void withoutReadAccessOnlyTheDeniedDialogShows() throws Exception {
        MiamiPicturePicker picker = GameThread.call(() -> new MiamiPicturePicker(14, "Camera"));
        Game.run(picker::show);
        // Dexter asks through its own activity; the user denies the system's prompt.
        Intent ask = shadowOf(activity).getNextStartedActivity();
        ActivityController<DexterActivity> dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter.get()).getLastRequestedPermission();
        // Only READ_MEDIA_IMAGES is requested.
        assertEquals(Collections.singletonList(Manifest.permission.READ_MEDIA_IMAGES), Arrays.asList(request.requestedPermissions));
        dexter.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Game.ui lets the denial reach the picker before the dialog is read.
        Game.ui();

        // A denial shows the storage-read-denied dialog, keeps the picker hidden and sends nothing
        // to the game.
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(denied.isShowing());
        assertEquals(activity.getString(R.string.storage_read_denied_dialog_title), shadowOf(denied).getTitle().toString());
        assertFalse(picker.isShown());
        assertTrue(Game.natives.isEmpty());
    }

    @Test
    public void anImageThatCannotBeReadShowsTheGamesAlertAndEnterThenGivesAnEmptyPath() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Camera now also holds an image that cannot be decoded.
        DeviceMediaStore.addUnreadable(pictures, "Camera", "damaged.jpg", 400);
        MiamiPicturePicker picker = GameThread.call(() -> new MiamiPicturePicker(15, "Camera"));
        Game.run(() -> {
            picker.setLoadImageErrorAlertTitle("Can't open");
            picker.setLoadImageErrorAlertMessage("This picture can't be read.");
            picker.setLoadImageErrorAlertCloseButtonTitle("OK");
            picker.setTrimmingEnable(false); // Enter then sends the album's file itself
            picker.show();
        });
        // The load failure appears later, so the test waits for the alert and then checks that it
        // uses the three texts set above.
        Game.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Can't open", shadowOf(alert).getTitle().toString());
        assertEquals("This picture can't be read.", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Enter still works after the failure: with trimming off and nothing readable, the game
        // receives pick with an empty path.
        activity.findViewById(R.id.picture_picker_enter).performClick();
        Game.gl();
        assertEquals(Collections.singletonList("pick 15 "), Game.natives);
    }

    /**
     * Joins an album row's name and count with a space, for example "Camera 2".
     */
    private static String rowText(View row) {
        return ((TextView) row.findViewById(R.id.picture_picker_asset_group_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.picture_picker_assetgroup_content_count)).getText();
    }
}

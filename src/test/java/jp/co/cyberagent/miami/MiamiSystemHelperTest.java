/*
 * Tests what MiamiSystemHelper answers and does when the game calls it on the GL thread. The
 * helper shadow records the native callbacks: each advertising id with the thread it arrived on,
 * and each notification permission result. Those records go into static lists that start clears
 * before every test. A fake MediaDrm accepts only one scheme and returns a fixed device id, and
 * the storage shadow reports a fixed number of allocatable bytes. write and read are public
 * helpers: read opens a content URI the way a receiving app would, and MiamiDeviceTest uses it
 * too.
 */
package jp.co.cyberagent.miami;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MiamiSystemHelperTest.ShadowMiamiSystemHelper.class, MiamiSystemHelperTest.ShadowMediaDrm.class,
        MiamiSystemHelperTest.ShadowDeviceStorage.class})
public class MiamiSystemHelperTest {
    @Implements(MiamiSystemHelper.class)
    public static class ShadowMiamiSystemHelper {
        static final List<String> advertisingIds = new ArrayList<>();
        static final List<String> threads = new ArrayList<>();
        static final List<Boolean> notificationResults = new ArrayList<>();

        @Implementation
        protected static void onGetAdvertisingId(String advertisingId) {
            threads.add(Thread.currentThread().getName());
            advertisingIds.add(advertisingId);
        }

        @Implementation
        protected static void onResultRequestPostNotifications(boolean isGranted) {
            notificationResults.add(isGranted);
        }
    }

    /** The device's Widevine module: answers its device id for the Widevine scheme only; release is a no-op. */
    @Implements(MediaDrm.class)
    public static class ShadowMediaDrm {
        /**
         * The fixed device id that getWidevineID must encode; it is cloned on every return, so
         * callers cannot change it.
         */
        static final byte[] DEVICE_ID = {1, 2, 3, 4, (byte) 0xfe};

        @Implementation
        protected void __constructor__(UUID uuid) throws android.media.UnsupportedSchemeException {
            // Any other scheme is refused the way an unsupported MediaDrm scheme would be.
            if (!uuid.equals(UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"))) {
                throw new android.media.UnsupportedSchemeException("unsupported");
            }
        }

        @Implementation
        protected byte[] getPropertyByteArray(String name) {
            // Every property other than the unique device id returns null.
            return MediaDrm.PROPERTY_DEVICE_UNIQUE_ID.equals(name) ? DEVICE_ID.clone() : null;
        }

        @Implementation
        protected void release() {
        }
    }

    /** The device's storage: 5 GiB can be allocated on its volume. */
    @Implements(StorageManager.class)
    public static class ShadowDeviceStorage extends ShadowStorageManager {
        @Implementation
        protected long getAllocatableBytes(UUID storageUuid) {
            // 5 × 1024³ = 5368709120 bytes.
            return 5368709120L;
        }
    }

    private SdkRig rig;
    private MainActivity activity;
    private Application app;

    @Before
    public void start() {
        ShadowMiamiSystemHelper.advertisingIds.clear();
        ShadowMiamiSystemHelper.threads.clear();
        ShadowMiamiSystemHelper.notificationResults.clear();
        rig = new SdkRig();
        activity = rig.activity;
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void close() {
        rig.close();
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void deviceFacts() throws Exception {
        assertEquals(Build.MODEL, GameThread.call(MiamiSystemHelper::getDeviceName));

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperatorName("Miami Mobile");
        assertEquals("Miami Mobile", GameThread.call(MiamiSystemHelper::getCarrierName));
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // Without a ready SIM, the carrier name is replaced by a message carrying the numeric SIM
        // state.
        assertEquals("Cannot collect, state: 1", GameThread.call(MiamiSystemHelper::getCarrierName));

        assertEquals(480f, GameThread.call(MiamiSystemHelper::getDipDensity), 0f);
        assertEquals(activity.getResources().getDisplayMetrics().xdpi, GameThread.call(MiamiSystemHelper::getPxDensity), 0f);

        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", app.getFilesDir(), "Internal",
                android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        assertEquals(5368709120L, (long) GameThread.call(MiamiSystemHelper::getAvailableBytes));
        // 5368709120 / 1024 / 1024 = 5120, so the MB figure uses binary megabytes.
        assertEquals(5120, (int) GameThread.call(MiamiSystemHelper::getAvailableMBytes));

        ComponentName launcher = new ComponentName("com.example.other", "com.example.other.Main");
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        // An installed package with no MAIN/LAUNCHER activity is not counted as installed; adding
        // the launcher filter below changes the answer to true.
        assertFalse(GameThread.call(() -> MiamiSystemHelper.isInstalledApp("com.example.other"))); // no launcher entry
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        assertTrue(GameThread.call(() -> MiamiSystemHelper.isInstalledApp("com.example.other")));
        assertFalse(GameThread.call(() -> MiamiSystemHelper.isInstalledApp("com.example.absent")));

        // The shadow's five id bytes in standard Base64 with padding.
        assertEquals("AQIDBP4=", GameThread.call(MiamiSystemHelper::getWidevineID));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The Android id is read from secure settings as stored.
        assertEquals("0123456789abcdef", GameThread.call(MiamiSystemHelper::getAndroidID));
    }

    @Test
    public void advertisingIdReachesTheGameOnTheGLThread() throws Exception {
        assertTrue(GameThread.call(MiamiSystemHelper::isAdvertisingTrackingEnabled));
        // The id is fetched directly here so the callback's value can be compared against it.
        String id = GameThread.call(() -> AdvertisingIdClient.getAdvertisingIdInfo(app).getId());

        GameThread.run(MiamiSystemHelper::getAdvertisingId);
        // getAdvertisingId answers asynchronously, and the recorded thread shows that the answer
        // came back on GLThread.
        GameThread.await(() -> !ShadowMiamiSystemHelper.advertisingIds.isEmpty());
        assertEquals(List.of(id), ShadowMiamiSystemHelper.advertisingIds);
        assertEquals(List.of("GLThread"), ShadowMiamiSystemHelper.threads);
    }

    @Test
    public void sleepSettingsAndNotificationPermission() throws Exception {
        GameThread.run(() -> MiamiSystemHelper.enableAutoSleep(false));
        // The window flag changes later than the run call, so each state is awaited by polling
        // rather than checked at once.
        GameThread.await(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        GameThread.run(() -> MiamiSystemHelper.enableAutoSleep(true));
        GameThread.await(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);

        GameThread.run(MiamiSystemHelper::openSettings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package URI.
        assertEquals(Uri.parse("package:jp.co.cyberagent.miami"), settings.getData());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(GameThread.call(MiamiSystemHelper::isNotificationAuthorized));
        shadowOf(nm).setNotificationsEnabled(false);
        // Authorization follows the NotificationManager's enabled flag.
        assertFalse(GameThread.call(MiamiSystemHelper::isNotificationAuthorized));

        // Not granted yet: Dexter asks the user, who allows.
        GameThread.run(MiamiSystemHelper::requestPostNotifications);
        GameThread.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dexter = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        DexterActivity dialog = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        String[] asked = {Manifest.permission.POST_NOTIFICATIONS};
        assertArrayEquals(asked, shadowOf(dialog).getLastRequestedPermission().requestedPermissions);
        // The permission is granted before Dexter receives the result, so the granted state and
        // the reported result agree.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        dialog.onRequestPermissionsResult(shadowOf(dialog).getLastRequestedPermission().requestCode,
                asked, new int[] {PackageManager.PERMISSION_GRANTED});
        GameThread.await(() -> !ShadowMiamiSystemHelper.notificationResults.isEmpty());
        assertEquals(List.of(true), ShadowMiamiSystemHelper.notificationResults);

        // Granted now: answered at once.
        GameThread.run(MiamiSystemHelper::requestPostNotifications);
        // A second request after granting is answered during the run call, with no Dexter activity
        // involved.
        assertEquals(List.of(true, true), ShadowMiamiSystemHelper.notificationResults);
    }

    @Test
    public void openEmailAttachesFilesServedByCacheContentProvider() throws Exception {
        String dir = GameThread.call(MiamiSystemHelper::getCachePath);
        // Files are written into the cache path so the cache content provider can serve them.
        String[] paths = {write(dir, "log1.txt", "first"), write(dir, "log2.txt", "second")};

        assertTrue(GameThread.call(() -> MiamiSystemHelper.openEmail(
                "mailto:support@example.com?cc=cc@example.com&subject=Report&body=Hello", paths)));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"cc@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> uris = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Attachments are exposed under the cachecontent authority, using the file name as the
        // path.
        assertEquals(Uri.parse("content://jp.co.cyberagent.miami.provider.cachecontent/log2.txt"), uris.get(1));
        assertEquals("first", read(uris.get(0)));
        assertEquals("second", read(uris.get(1)));

        // A single attachment switches to ACTION_SEND with one stream extra.
        assertTrue(GameThread.call(() -> MiamiSystemHelper.openEmail("mailto:support@example.com", new String[] {paths[0]})));
        Intent single = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, single.getAction());
        assertEquals("first", read(single.getParcelableExtra(Intent.EXTRA_STREAM)));

        // an address that is not a mailto: URI is refused when files are attached
        assertFalse(GameThread.call(() -> MiamiSystemHelper.openEmail("support@example.com", paths)));
    }

    /** Writes text into dir/name and returns its path (ClayTest attaches such files too). */
    public static String write(String dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // The absolute path is returned because openEmail receives plain file paths.
        return file.getAbsolutePath();
    }

    /** The text behind a content URI, as the receiving app reads it. */
    public static String read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            // A null stream would mean the provider served nothing, so it fails the test instead
            // of throwing later.
            assertNotNull(in);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

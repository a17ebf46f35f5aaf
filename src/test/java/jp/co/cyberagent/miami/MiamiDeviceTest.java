/*
 * Exercises the device helpers the game calls, always invoking them on the GL thread through
 * GameThread: sharing, voice and Bluetooth permissions, vibration and haptics, memory figures, and
 * the party foreground service. One shadow records the Bluetooth permission answers that would
 * otherwise go to native code, in a static list that start clears. The other shadow makes the PSS
 * of each process proportional to its pid, so the expected memory figures can be worked out from
 * the pids. Each test gets its own rig in start, and close shuts it down afterwards.
 */
package jp.co.cyberagent.miami;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Debug;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;

import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MiamiDeviceTest.ShadowMiamiVoiceAuthorization.class, MiamiDeviceTest.ShadowProcessMemory.class})
public class MiamiDeviceTest {
    @Implements(MiamiVoiceAuthorization.class)
    public static class ShadowMiamiVoiceAuthorization {
        /**
         * This list is static and outlives each test instance, which is why start clears it.
         */
        static final List<Boolean> results = new ArrayList<>();

        @Implementation
        protected static void onResultRequestBluetoothConnect(boolean isGranted) {
            results.add(isGranted);
        }
    }

    /** The device's per-process memory: each process uses 1000 kB of PSS per pid. */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                // Only otherPss is set, at 1000 kB times the pid. Pid 3 reports 3000 kB and pid 7
                // reports 7000 kB, and the figures in memoryFigures follow from those values.
                infos[i].otherPss = 1000 * pids[i];
            }
            return infos;
        }
    }

    private SdkRig rig;
    private MainActivity activity;
    private Application app;

    @Before
    public void start() {
        ShadowMiamiVoiceAuthorization.results.clear();
        rig = new SdkRig();
        activity = rig.activity;
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void close() {
        rig.close();
    }

    @Test
    public void shareCopiesTheFileAndOffersItThroughTheFileProvider() throws Exception {
        File movie = new File(app.getFilesDir(), "replay.mp4");
        try (FileOutputStream out = new FileOutputStream(movie)) {
            out.write("movie bytes".getBytes(StandardCharsets.UTF_8));
        }
        // The caption is non-ASCII so the test also checks that it is decoded as UTF-8 into the
        // share text.
        byte[] caption = "見てね #miami".getBytes(StandardCharsets.UTF_8);

        // shareMovie declares checked exceptions, so they are wrapped to fit the Runnable that
        // GameThread.run accepts.
        GameThread.run(() -> {
            try {
                MiamiShare.shareMovie(movie.getPath(), caption);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The movie is copied into the cache path under its own file name before it is offered to
        // other apps.
        File copy = new File(MiamiSystemHelper.getCachePath(), "replay.mp4");
        assertTrue(copy.exists());

        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is started for a result with request code 1.
        assertEquals(1, started.requestCode);
        Intent chooser = started.intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Open with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals("見てね #miami", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("jp.co.cyberagent.miami.provider.file", uri.getAuthority());
        // A receiving app reading through the file provider gets exactly the bytes written above.
        assertEquals("movie bytes", MiamiSystemHelperTest.read(uri));

        GameThread.run(() -> {
            try {
                MiamiShare.sharePicture(movie.getPath(), new byte[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Intent picture = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", picture.getType());
    }

    @Test
    public void voicePermissionChecksAndBluetoothAnswer() throws Exception {
        assertFalse(GameThread.call(MiamiVoiceAuthorization::isPermission));
        // The rationale flag is set on the package manager, and the helper must report it as it
        // stands.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertTrue(GameThread.call(MiamiVoiceAuthorization::isShouldShowRequestPermissionRationale));
        GameThread.run(MiamiVoiceAuthorization::requestAccess);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The RECORD_AUDIO request uses request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(GameThread.call(MiamiVoiceAuthorization::isPermission));

        // Not granted: Dexter asks, the user refuses.
        GameThread.run(MiamiVoiceAuthorization::requestBluetoothConnect);
        // Dexter starts its own activity asynchronously. Robolectric only records that start, so
        // the test waits for it and then builds the activity by hand.
        GameThread.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        DexterActivity dialog = Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        String[] asked = {Manifest.permission.BLUETOOTH_CONNECT};
        assertArrayEquals(asked, shadowOf(dialog).getLastRequestedPermission().requestedPermissions);
        // Denying the request sends false to the game; that answer arrives later, hence the await.
        dialog.onRequestPermissionsResult(shadowOf(dialog).getLastRequestedPermission().requestCode,
                asked, new int[] {PackageManager.PERMISSION_DENIED});
        GameThread.await(() -> !ShadowMiamiVoiceAuthorization.results.isEmpty());
        assertEquals(List.of(false), ShadowMiamiVoiceAuthorization.results);

        // Granted: answered at once.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        GameThread.run(MiamiVoiceAuthorization::requestBluetoothConnect);
        // Once BLUETOOTH_CONNECT is already granted, true is reported during the run call itself,
        // without any waiting.
        assertEquals(List.of(false, true), ShadowMiamiVoiceAuthorization.results);
    }

    @Test
    public void vibrationAndHaptics() throws Exception {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        GameThread.run(() -> MiamiVibrate.start(2));
        assertTrue(shadowOf(vibrator).isVibrating());
        // Level 2 produces this four-step pattern, and stop ends the vibration.
        assertArrayEquals(new long[] {0, 600, 100, 600}, shadowOf(vibrator).getPattern());
        GameThread.run(MiamiVibrate::stop);
        assertFalse(shadowOf(vibrator).isVibrating());

        // The game reaches these private methods through JNI.
        Method longPress = MiamiHapticFeedback.class.getDeclaredMethod("performLongPress");
        Method lightTouch = MiamiHapticFeedback.class.getDeclaredMethod("performLightTouch");
        longPress.setAccessible(true);
        lightTouch.setAccessible(true);
        GameThread.run(() -> invoke(longPress));
        assertEquals(HapticFeedbackConstants.LONG_PRESS,
                shadowOf(activity.getWindow().getDecorView()).lastHapticFeedbackPerformed());
        GameThread.run(() -> invoke(lightTouch));
        assertEquals(HapticFeedbackConstants.CONTEXT_CLICK,
                shadowOf(activity.getWindow().getDecorView()).lastHapticFeedbackPerformed());
    }

    private static void invoke(Method method) {
        try {
            // The receiver is null because both haptic methods are static; checked reflection
            // errors are rethrown unchecked so the lambda compiles.
            method.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void memoryFigures() throws Exception {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 << 30 bytes is 4 GiB, or 4294967296, and memoryCapacity must return it unchanged.
        memory.totalMem = 4L << 30;
        shadowOf(am).setMemoryInfo(memory);
        assertEquals(4L << 30, (long) GameThread.call(MiamiDebugCore::memoryCapacity));

        ActivityManager.RunningAppProcessInfo helper = new ActivityManager.RunningAppProcessInfo("jp.co.cyberagent.miami:remote", 7, null);
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo("jp.co.cyberagent.miami", 3, null);
        shadowOf(am).setProcesses(List.of(helper, game));
        // memoryUsage takes the process named after the package, pid 3, giving 3000 kB × 1024 =
        // 3072000 bytes. memoryUsageAll adds both processes: (3000 + 7000) kB × 1024 = 10240000
        // bytes.
        assertEquals(3000L * 1024, (long) GameThread.call(MiamiDebugCore::memoryUsage));
        assertEquals(10000L * 1024, (long) GameThread.call(MiamiDebugCore::memoryUsageAll));

        shadowOf(am).setProcesses(List.of(helper)); // the game's own process is not listed
        // When no process with the package name is listed, usage is 0 rather than an error.
        assertEquals(0L, (long) GameThread.call(MiamiDebugCore::memoryUsage));
    }

    @Test
    public void partyServiceShowsItsNotificationUntilStopped() throws Exception {
        GameThread.run(() -> PartyService.start(activity));
        // Robolectric records the start without creating the service, so the test builds the
        // service from the recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PartyService.class.getName(), started.getComponent().getClassName());

        // Start flags are 0 and the start id is 1.
        ServiceController<PartyService> service = Robolectric.buildService(PartyService.class, started).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(1001, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(PartyService.CHANNEL_ID, shown.getChannelId());
        assertEquals("パーティ", shown.extras.getString(Notification.EXTRA_TITLE));
        // The foreground notification uses id 1001, sits on a low-importance channel and is marked
        // ongoing.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(PartyService.CHANNEL_ID).getImportance());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // A wake lock is held for as long as the service runs.
        assertTrue(lock.isHeld());

        GameThread.run(() -> PartyService.stop(activity));
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        // After stop is recorded, destroying the service must leave foreground, clear notification
        // 1001 and release the wake lock.
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertNull(shadowOf(nm).getNotification(1001));
        assertFalse(lock.isHeld());
    }
}

/*
 * Checks the Clay helpers that the game calls for device facts and actions, with MainActivity
 * started by SdkRig. Each helper runs through GameThread.call or run, as the game calls it, and
 * its answer is compared with what the Robolectric shadows were set up to report or what they
 * recorded. The two shadows replace the onChange methods that would reach the game and record
 * their input in static fields, which start resets before each test. Some tests change
 * process-wide defaults or sticky broadcasts and rely on running in a fresh Robolectric
 * environment.
 */
package jp.co.cyberagent.clay;

import static jp.co.cyberagent.miami.MiamiSystemHelperTest.read;
import static jp.co.cyberagent.miami.MiamiSystemHelperTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.cyberagent.miami.GameThread;
import jp.co.cyberagent.miami.MainActivity;
import jp.co.cyberagent.miami.SdkRig;

/**
 * Both shadows are listed on the class, so every test here sees them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ClayTest.ShadowConnectivityReceiver.class, ClayTest.ShadowSignalStrengthListener.class})
public class ClayTest {
    @Implements(ConnectivityReceiver.class)
    public static class ShadowConnectivityReceiver extends ShadowBroadcastReceiver {
        /**
         * Static because Robolectric creates the shadow instances; start resets it.
         */
        static int changes;

        @Implementation
        protected void onChange() {
            // Counts each change instead of passing it on to the game.
            changes++;
        }
    }

    @Implements(SignalStrengthListener.class)
    public static class ShadowSignalStrengthListener {
        static final List<Integer> levels = new ArrayList<>();

        @Implementation
        protected void onChange(int level) {
            // Keeps every level in order, so a test can compare the exact sequence.
            levels.add(level);
        }
    }

    private SdkRig rig;
    private MainActivity activity;
    private Application app;

    @Before
    public void start() {
        // The shadows' static records outlive a test, so they are reset before the rig starts and
        // can report anything.
        ShadowConnectivityReceiver.changes = 0;
        ShadowSignalStrengthListener.levels.clear();
        rig = new SdkRig();
        activity = rig.activity;
        // The broadcasts are sent, and the system services looked up, on this Application.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void close() {
        rig.close();
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void pathsVersionLocaleUnicodeAndDates() throws Exception {
        assertEquals(activity.getApplicationInfo().sourceDir, GameThread.call(ClayHelper::getSourcePath));
        assertEquals(activity.getFilesDir().getAbsolutePath(), GameThread.call(ClayHelper::getStoragePath));
        assertEquals(activity.getCacheDir().getAbsolutePath(), GameThread.call(ClayHelper::getCachePath));
        // The version name and package name are the test app's own values.
        assertEquals("1.0", GameThread.call(ClayHelper::getVersionName));
        assertEquals("jp.co.cyberagent.miami", GameThread.call(ClayHelper::getPackageName));

        assertEquals("JP", GameThread.call(ClayLocale::getCountry));
        assertEquals("ja", GameThread.call(ClayLocale::getLanguage));

        assertEquals("\u30AB\u3099", ClayUnicode.normalizeNFD("\u30AC"));   // ガ -> カ + voiced mark
        assertEquals("\u30AC", ClayUnicode.normalizeNFC("\u30AB\u3099"));
        // The K forms also fold compatibility characters into their plain equivalents, which the C
        // and D forms leave alone.
        assertEquals("A", ClayUnicode.normalizeNFKC("\uFF21"));
        assertEquals("1", ClayUnicode.normalizeNFKD("\u2460"));

        // The default zone and locale are set here so DateTime formats the same way on any
        // machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Locale.setDefault(Locale.JAPAN);
        long time = 1700000000000L; // 2023-11-15 07:13:20 JST
        // A fixed +9 hour zone gives an offset of 9 * 3600 * 1000 = 32,400,000 ms.
        assertEquals(9 * 3600 * 1000, (int) GameThread.call(DateTime::getOffset));
        assertEquals("2023/11/15", GameThread.call(() -> DateTime.formatDate(time)));
        assertEquals("2023/11/15", GameThread.call(() -> DateTime.formatMediumDate(time)));
        assertEquals("2023年11月15日", GameThread.call(() -> DateTime.formatLongDate(time)));
        // In this locale's short time format the hour is not zero-padded.
        assertEquals("7:13", GameThread.call(() -> DateTime.formatTime(time)));
    }

    @Test
    public void clipboardUriAndEmail() throws Exception {
        assertTrue(GameThread.call(() -> ClaySystem.setClipboardText("コピー")));
        assertEquals("コピー", GameThread.call(ClaySystem::getClipboardText));

        assertTrue(GameThread.call(() -> ClaySystem.openUri("https://example.com/news")));
        // getNextStartedActivity pops the intent, so each check sees only what the last call
        // started.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());

        // The query's cc, subject and body become extras of the send intent, and the address
        // itself goes into EXTRA_EMAIL.
        assertTrue(GameThread.call(() -> ClaySystem.openEmail("mailto:to@example.com?cc=cc@example.com&subject=Hi&body=Text")));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"to@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"cc@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));

        // not a mailto: address
        assertFalse(GameThread.call(() -> ClaySystem.openEmail("to@example.com")));
        // A refused address starts no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // attachments in the cache folder are offered through the app's FileProvider
        String first = write(activity.getCacheDir().getPath(), "a.txt", "first");
        String second = write(activity.getCacheDir().getPath(), "b.txt", "second");
        // One attachment uses ACTION_SEND with a single stream; two switch to ACTION_SEND_MULTIPLE
        // with a list of streams.
        assertTrue(GameThread.call(() -> ClaySystem.openEmail("mailto:to@example.com", new String[] {first})));
        Intent single = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, single.getAction());
        Uri uri = single.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority is the app's FileProvider, and read gets the file's content back through
        // that URI.
        assertEquals("jp.co.cyberagent.miami.provider.file", uri.getAuthority());
        assertEquals("first", read(uri));

        assertTrue(GameThread.call(() -> ClaySystem.openEmail("mailto:to@example.com",
                new String[] {first, second})));
        Intent multiple = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multiple.getAction());
        ArrayList<Uri> uris = multiple.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("jp.co.cyberagent.miami.provider.file", uris.get(1).getAuthority());
        assertEquals("second", read(uris.get(1)));
    }

    @Test
    public void mimeTypesAndExtensions() throws Exception {
        // Extensions may be upper case, with or without a leading dot, and MIME types may be upper
        // case.
        assertEquals("image/png", GameThread.call(() -> ClaySystem.getMimeTypeFromExtension(".PNG")));
        assertEquals("video/mp4", GameThread.call(() -> ClaySystem.getMimeTypeFromExtension("mp4")));
        assertEquals("jpg", GameThread.call(() -> ClaySystem.getExtensionFromMimeType("IMAGE/JPEG")));
        // An unknown type gives null rather than an empty string.
        assertNull(GameThread.call(() -> ClaySystem.getExtensionFromMimeType("application/x-unknown-kind")));
    }

    @Test
    public void networkStates() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // mobile data: no READ_PHONE_STATE is granted, the network's own subtype decides
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true, NetworkInfo.State.CONNECTED));
        assertTrue(GameThread.call(ClaySystem::isConnected));
        assertFalse(GameThread.call(ClaySystem::isWifi));
        // The test expects UMTS to count as secure, while LTE and Wi-Fi do not.
        assertTrue(GameThread.call(ClaySystem::isSecure));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertFalse(GameThread.call(ClaySystem::isSecure));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(GameThread.call(ClaySystem::isWifi));
        assertFalse(GameThread.call(ClaySystem::isSecure));

        // With no active network, both checks answer false instead of failing.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(GameThread.call(ClaySystem::isConnected));
        assertFalse(GameThread.call(ClaySystem::isWifi));
    }

    @Test
    public void powerStateAndBatteryLevel() throws Exception {
        // Sticky broadcasts are kept, so a later query for ACTION_BATTERY_CHANGED sees the one
        // sent most recently here.
        app.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 45));
        // Each status gives its own power-state code: charging 3, discharging 4 and full 5.
        assertEquals(3, (int) GameThread.call(ClaySystem::getPowerState));
        // The level is level divided by scale: 45 / 100 = 0.45.
        assertEquals(0.45f, GameThread.call(ClaySystem::getBatteryLevel), 1e-6);

        app.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 30));
        assertEquals(4, (int) GameThread.call(ClaySystem::getPowerState));

        app.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_FULL, 100));
        assertEquals(5, (int) GameThread.call(ClaySystem::getPowerState));
        assertEquals(1f, GameThread.call(ClaySystem::getBatteryLevel), 1e-6);
    }

    private static Intent battery(int status, int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    @Test
    public void connectivityAndSignalChangesReachTheGame() throws Exception {
        GameThread.run(ClayHelper::registerConnectivityReceiver);
        GameThread.run(ClayHelper::registerConnectivityReceiver); // a second register is ignored
        // The broadcast reaches the receiver, and the shadow turns its onChange into a count
        // instead of a call into the game.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        GameThread.await(() -> ShadowConnectivityReceiver.changes > 0);
        GameThread.run(ClayHelper::unregisterConnectivityReceiver);
        // Idling would deliver this broadcast to a receiver that was still registered, so a final
        // count of 1 shows both that unregister worked and that the double register added only one
        // receiver.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, ShadowConnectivityReceiver.changes);

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        GameThread.run(ClayHelper::registerSignalStrengthListener);
        PhoneStateListener listener = shadowOf(tm).getListener();
        // Calls the listener directly, as the telephony service would, with level 17.
        listener.onSignalStrengthChanged(17);
        assertEquals(List.of(17), ShadowSignalStrengthListener.levels);
        GameThread.run(ClayHelper::unregisterSignalStrengthListener);
        GameThread.run(ClayHelper::registerSignalStrengthListener); // a fresh listener after unregister
        // assertNotSame compares identity, so a reused listener would fail here.
        assertNotSame(listener, shadowOf(tm).getListener());
        // Unregistered again so that no listener stays attached to the telephony manager after the
        // test.
        GameThread.run(ClayHelper::unregisterSignalStrengthListener);
    }
}

package jp.co.cyberagent.base.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.base.bridge.Bridge;
import jp.co.cyberagent.base.bridge.Callback;
import jp.co.cyberagent.miami.MainActivity;
import jp.co.cyberagent.miami.R;
import replacement.MineLogServer;
import replacement.ParrotServer;

/**
 * The game's local notifications through Bridge and Notifier, with MainActivity started and the
 * SDK set up as the game does it; alarms and the job service are run as Android runs them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeNotificationTest.ShadowCallback.class, BridgeNotificationTest.ShadowJobService.class})
public class BridgeNotificationTest {
    private static final Map<Integer, String[]> results = new ConcurrentHashMap<>();
    private static final List<Intent> work = new ArrayList<>();
    private static int ids;

    /** The native Callback.onResult as the game receives it. */
    @Implements(Callback.class)
    public static class ShadowCallback {
        @Implementation
        protected void onResult(int id, String result, String error) {
            results.put(id, new String[]{result, error});
        }
    }

    /** Keeps the work the receiver hands to the job service (JobScheduler runs none under Robolectric). */
    @Implements(NotificationJobIntentService.class)
    public static class ShadowJobService extends ShadowService {
        @Implementation
        protected static void enqueueWork(Context context, Intent intent, int jobId) {
            work.add(intent);
            reflector(JobServiceReflector.class).enqueueWork(context, intent, jobId);
        }
    }

    @ForType(NotificationJobIntentService.class)
    interface JobServiceReflector {
        @Static
        @Direct
        void enqueueWork(Context context, Intent intent, int jobId);
    }

    private HttpServer http;
    private MineLogServer mine;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NotificationManager manager;

    @Before
    public void start() throws Exception {
        results.clear();
        work.clear();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ParrotServer parrot = new ParrotServer(http);
        mine = new MineLogServer(http);
        http.start();
        System.setProperty("base.server", parrot.url());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // WAKE_LOCK is a normal permission: Android grants it at install, as the manifest asks
        String[] requested = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(requested).contains(Manifest.permission.WAKE_LOCK));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WAKE_LOCK);
        Bridge.setContext(activity);
        assertNull(call((id, cb) -> Bridge.init(id, "parrot-app", "mine-app", 1, cb))[1]);
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
        // Mine logs the stop on the SDK's executor: let it arrive before the SDK goes
        waitFor(() -> mine.logs("mine-app").stream().anyMatch(log -> "stop_application".equals(log.get("action_type"))));
        if (Base.isSetup()) {
            Base.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("base.server");
        http.stop(0);
    }

    /** Calls a Bridge entry as the game does and waits for its {result, error}. */
    private static String[] call(BiConsumer<Integer, Callback> entry) {
        int id = ++ids;
        entry.accept(id, new Callback());
        waitFor(() -> results.containsKey(id));
        return results.remove(id);
    }

    /** Runs the main looper, where the SDK answers, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void channelsThenNotificationsFireThroughTheJobServiceAndCancel() {
        assertArrayEquals(new String[]{"cab_channel_id", null}, call((id, cb) -> Bridge.createNotificationChannel(id,
                "cab_channel_id", NotificationManager.IMPORTANCE_HIGH, "News", true, true, false, cb)));
        assertArrayEquals(new String[]{"event_channel", null}, call((id, cb) -> Bridge.createNotificationChannel(id,
                "events", "event_channel", NotificationManager.IMPORTANCE_LOW, false, "debug", "Events", "Event news",
                0, true, false, true, cb)));
        NotificationChannel news = manager.getNotificationChannel("cab_channel_id");
        assertEquals("News", news.getDescription());
        assertTrue(news.canShowBadge());
        assertTrue(news.shouldShowLights());
        assertFalse(news.shouldVibrate());
        NotificationChannel events = manager.getNotificationChannel("event_channel");
        assertEquals("Events", events.getName());
        assertEquals("events", events.getGroup());
        assertEquals("Event news", events.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_LOW, events.getImportance());
        assertFalse(events.canShowBadge());
        assertTrue(events.shouldVibrate());
        assertFalse(events.shouldShowLights());

        long at = System.currentTimeMillis() + 60_000;
        int icon = R.drawable.notification_icon;
        String[] ok = {"0", null};
        assertArrayEquals(ok, call((id, cb) -> Bridge.registerLocalNotification(id, activity, 11, at,
                "Gift", "A gift arrived", icon, activity, cb)));
        assertArrayEquals(ok, call((id, cb) -> Bridge.registerLocalNotification(id, activity, 12, at,
                "Stamina", "Stamina is full", icon, activity, true, false, true, cb)));
        assertArrayEquals(ok, call((id, cb) -> Bridge.registerLocalNotification(id, activity, 13, at,
                "Event", "The event starts", icon, activity, true, true, false, "event_channel", cb)));
        assertArrayEquals(ok, call((id, cb) -> Bridge.registerLocalNotification(id, activity, 14, at,
                "Later", "Never shown", icon, activity, cb)));
        // a channel the game never created: refused, nothing scheduled
        String[] unknown = call((id, cb) -> Bridge.registerLocalNotification(id, activity, 15, at,
                "Lost", "No channel", icon, activity, false, false, false, "no_such_channel", cb));
        assertNull(unknown[0]);
        JsonObject error = JsonParser.parseString(unknown[1]).getAsJsonObject();
        assertEquals(400, error.get("code").getAsInt());
        assertEquals("unknown", error.get("message").getAsString());

        Bridge.cancelLocalNotifications(new int[]{14});
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(3, alarms.getScheduledAlarms().size());
        while (alarms.peekNextScheduledAlarm() != null) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertEquals(at, alarm.getTriggerAtMs());
            // Android refuses PendingIntents without a mutability flag at targetSdk 34
            assertTrue(shadowOf(alarm.operation).isImmutable());
            alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, work.size());
        JobScheduler jobs = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(NotificationJobIntentService.class.getName(), jobs.getPendingJob(1).getService().getClassName());
        NotificationJobIntentService service = Robolectric.buildService(NotificationJobIntentService.class).create().get();
        for (Intent intent : work) {
            service.onHandleWork(intent);
        }

        ShadowNotificationManager shown = shadowOf(manager);
        assertEquals(3, shown.size());
        Notification gift = shown.getNotification(11);
        assertEquals("Gift", text(gift, Notification.EXTRA_TITLE));
        assertEquals("A gift arrived", text(gift, Notification.EXTRA_TEXT));
        assertEquals("cab_channel_id", gift.getChannelId());
        assertEquals(MainActivity.class.getName(), shadowOf(gift.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(gift.contentIntent).isImmutable());
        Notification stamina = shown.getNotification(12);
        assertEquals("Stamina is full", text(stamina, Notification.EXTRA_TEXT));
        assertNull(stamina.sound);
        assertNull(stamina.fullScreenIntent);
        Notification event = shown.getNotification(13);
        assertEquals("Event", text(event, Notification.EXTRA_TITLE));
        assertEquals("event_channel", event.getChannelId());
        assertNotNull(event.sound);

        Bridge.cancelLocalNotification(11);
        assertNull(shown.getNotification(11));
        assertEquals(2, shown.size());
    }
}

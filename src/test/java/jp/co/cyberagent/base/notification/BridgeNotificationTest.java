/*
 * Drives local notifications end to end through the Bridge. The test creates two channels,
 * registers five notifications (one is refused and one is cancelled before it fires), fires the
 * remaining alarms by hand, and collects what the receiver passes to the job service through
 * ShadowJobService. It then runs that work on a service it builds itself, so the notifications get
 * posted. The shadow fills the shared work list and the test reads it, so the list is cleared
 * before each rig is built. Setup checks that the manifest requests WAKE_LOCK and grants it before
 * the SDK starts.
 */
package jp.co.cyberagent.base.notification;

import static jp.co.cyberagent.base.bridge.BridgeRig.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.base.bridge.Bridge;
import jp.co.cyberagent.base.bridge.BridgeRig;
import jp.co.cyberagent.miami.MainActivity;
import jp.co.cyberagent.miami.R;

/**
 * The game's local notifications through Bridge and Notifier, with MainActivity started and the
 * SDK set up as the game does it; alarms and the job service are run as Android runs them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeRig.ShadowCallback.class, BridgeNotificationTest.ShadowJobService.class})
public class BridgeNotificationTest {
    // Static because the shadowed enqueueWork is a static method with no test instance to reach;
    // start clears it so intents from one test never reach another.
    private static final List<Intent> work = new ArrayList<>();

    /** Keeps the work the receiver hands to the job service (JobScheduler runs none under Robolectric). */
    @Implements(NotificationJobIntentService.class)
    public static class ShadowJobService extends ShadowService {
        @Implementation
        protected static void enqueueWork(Context context, Intent intent, int jobId) {
            work.add(intent);
            // After recording the intent, the real enqueueWork still runs through the reflector,
            // so the job is scheduled as the app schedules it; the test checks that pending job
            // later.
            reflector(JobServiceReflector.class).enqueueWork(context, intent, jobId);
        }
    }

    // Through @Direct, the shadow can call the real static enqueueWork without recursing back into
    // itself.
    @ForType(NotificationJobIntentService.class)
    interface JobServiceReflector {
        @Static
        @Direct
        void enqueueWork(Context context, Intent intent, int jobId);
    }

    private BridgeRig rig;
    private MainActivity activity;
    private NotificationManager manager;

    @Before
    public void start() throws Exception {
        work.clear();
        rig = new BridgeRig();
        activity = rig.activity.get();
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // WAKE_LOCK is a normal permission: Android grants it at install, as the manifest asks
        String[] requested = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(requested).contains(Manifest.permission.WAKE_LOCK));
        // Granted before rig.start, so the SDK starts with the permission already held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WAKE_LOCK);
        rig.start();
    }

    @After
    public void finish() {
        rig.close();
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into "null" instead of throwing, so a missing title
        // fails an assertEquals rather than crashing the test.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void channelsThenNotificationsFireThroughTheJobServiceAndCancel() {
        // The short overload answers with the id of the channel it created, and a null error.
        assertArrayEquals(new String[]{"cab_channel_id", null}, call((id, cb) -> Bridge.createNotificationChannel(id,
                "cab_channel_id", NotificationManager.IMPORTANCE_HIGH, "News", true, true, false, cb)));
        // The asserts below pin which argument of this long overload lands on which channel field,
        // so a change in Bridge's parameter order shows up there.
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

        // One minute ahead keeps every alarm pending until the test fires it; all the
        // registrations share this time, which the loop checks.
        long at = System.currentTimeMillis() + 60_000;
        int icon = R.drawable.notification_icon;
        // A successful registration answers with "0" as its result.
        String[] ok = {"0", null};
        assertArrayEquals(ok, call((id, cb) -> Bridge.registerLocalNotification(id, activity, 11, at,
                "Gift", "A gift arrived", icon, activity, cb)));
        assertArrayEquals(ok, call((id, cb) -> Bridge.registerLocalNotification(id, activity, 12, at,
                "Stamina", "Stamina is full", icon, activity, true, false, true, cb)));
        assertArrayEquals(ok, call((id, cb) -> Bridge.registerLocalNotification(id, activity, 13, at,
                "Event", "The event starts", icon, activity, true, true, false, "event_channel", cb)));
        // Registered only so it can be cancelled before its alarm fires.
        assertArrayEquals(ok, call((id, cb) -> Bridge.registerLocalNotification(id, activity, 14, at,
                "Later", "Never shown", icon, activity, cb)));
        // a channel the game never created: refused, nothing scheduled
        String[] unknown = call((id, cb) -> Bridge.registerLocalNotification(id, activity, 15, at,
                "Lost", "No channel", icon, activity, false, false, false, "no_such_channel", cb));
        assertNull(unknown[0]);
        assertEquals("400 unknown", BridgeRig.error(unknown));

        // Removing 14's alarm leaves three, for 11, 12 and 13.
        Bridge.cancelLocalNotifications(new int[]{14});
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(3, alarms.getScheduledAlarms().size());
        // The next alarm is peeked again on every round because fireAlarm drops the fired alarm
        // from the shadow's list; that is what ends the loop.
        while (alarms.peekNextScheduledAlarm() != null) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertEquals(at, alarm.getTriggerAtMs());
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            // Android refuses PendingIntents without a mutability flag at targetSdk 34
            assertTrue(shadowOf(alarm.operation).isImmutable());
            alarms.fireAlarm(alarm);
        }
        // The alarms' broadcasts are delivered on the main looper, so the receiver only hands work
        // to the job service after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // One intent per fired alarm: 11, 12 and 13.
        assertEquals(3, work.size());
        JobScheduler jobs = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Pending job 1 shows that the real enqueueWork still scheduled the service.
        assertEquals(NotificationJobIntentService.class.getName(), jobs.getPendingJob(1).getService().getClassName());
        // JobScheduler runs nothing here, so the test builds the service and feeds each captured
        // intent to onHandleWork, as the system would.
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
        // Tapping the notification opens MainActivity, through an immutable PendingIntent.
        assertEquals(MainActivity.class.getName(), shadowOf(gift.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(gift.contentIntent).isImmutable());
        Notification stamina = shown.getNotification(12);
        assertEquals("Stamina is full", text(stamina, Notification.EXTRA_TEXT));
        // 12 and 13 came from the overloads with boolean flags; these checks tie those flags to
        // the sound and the full-screen intent.
        assertNull(stamina.sound);
        assertNull(stamina.fullScreenIntent);
        Notification event = shown.getNotification(13);
        assertEquals("Event", text(event, Notification.EXTRA_TITLE));
        assertEquals("event_channel", event.getChannelId());
        assertNotNull(event.sound);

        // Cancelling after the notification is shown removes the posted notification itself, not
        // only its alarm.
        Bridge.cancelLocalNotification(11);
        assertNull(shown.getNotification(11));
        assertEquals(2, shown.size());
    }
}

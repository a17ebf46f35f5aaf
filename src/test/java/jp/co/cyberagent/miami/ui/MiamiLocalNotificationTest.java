package jp.co.cyberagent.miami.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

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

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.miami.MainActivity;
import jp.co.cyberagent.miami.R;

/** The game's local notification: scheduled, shown by LocalNotificationReceiver, opened by a tap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MiamiLocalNotificationTest.ShadowLocalNotification.class)
public class MiamiLocalNotificationTest {
    private static final List<String> opened = new ArrayList<>();

    @Implements(MiamiLocalNotification.class)
    public static class ShadowLocalNotification {
        @Implementation
        protected static void onOpenNotificationRef(String notificationId, String uri) {
            opened.add(notificationId + " " + uri);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        opened.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
    }

    @Test
    public void scheduledNoticeShowsAndItsTapReachesTheGame() throws Exception {
        MiamiLocalNotification.addLocalNotification("A visitor is in your room", 30, "n7", "miami://room/7");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification("n7", 0);
        assertEquals("A visitor is in your room", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(activity.getString(R.string.default_notification_channel_id), shown.getChannelId());

        // the tap starts MainActivity (singleTask), which Android hands the intent through onNewIntent
        shown.contentIntent.send();
        Intent tap = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        controller.newIntent(tap);
        assertEquals(List.of("n7 miami://room/7"), opened);

        MiamiLocalNotification.addLocalNotification("Later", 60, "n8", "miami://later");
        MiamiLocalNotification.removeLocalNotification("n8");
        assertNull(alarms.peekNextScheduledAlarm());
    }
}

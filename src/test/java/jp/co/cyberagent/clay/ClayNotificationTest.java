/*
 * Checks ClayHelper's scheduled notifications against the platform. Two notifications are
 * scheduled for the same time and one is unscheduled; then the remaining alarm is fired by hand
 * and the main looper idled, so its broadcast is delivered and a notification posted. The test
 * then checks the posted notification's title, text, channel and tap intent. SdkRig supplies the
 * started MainActivity and is closed after each test.
 */
package jp.co.cyberagent.clay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import jp.co.cyberagent.miami.MainActivity;
import jp.co.cyberagent.miami.R;
import jp.co.cyberagent.miami.SdkRig;

/** ClayHelper's alarm notifications, with MainActivity started as the game starts it. */
@RunWith(RobolectricTestRunner.class)
public class ClayNotificationTest {
    private SdkRig rig;
    private MainActivity activity;

    @Before
    public void start() {
        rig = new SdkRig();
        activity = rig.activity;
    }

    @After
    public void finish() {
        rig.close();
    }

    @Test
    public void alarmNotificationShowsUnderTheAppsLabelAndOpensTheGame() {
        // A minute ahead keeps the alarm pending until the test fires it itself.
        long at = System.currentTimeMillis() + 60_000;
        ClayHelper.scheduleNotification(7, "Stamina is full", at);
        ClayHelper.scheduleNotification(8, "Never shown", at);
        // Unscheduling 8 before it fires must leave only the alarm for 7.
        ClayHelper.unscheduleNotification(8);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(at, alarm.getTriggerAtMs());
        // Android refuses PendingIntents without a mutability flag at targetSdk 34
        assertTrue(shadowOf(alarm.operation).isImmutable());
        alarms.fireAlarm(alarm);
        // The fired alarm's broadcast is handled on the main looper, so nothing is posted until
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification shown = shadowOf(manager).getNotification(7);
        // The title is the app's label, since scheduleNotification only gets an id, a text and a
        // time.
        assertEquals(activity.getString(R.string.app_name), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Stamina is full", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(activity.getString(R.string.default_notification_channel_id), shown.getChannelId());
        ShadowPendingIntent tap = shadowOf(shown.contentIntent);
        assertTrue(tap.isImmutable());
        assertEquals(MainActivity.class.getName(), tap.getSavedIntent().getComponent().getClassName());
    }
}

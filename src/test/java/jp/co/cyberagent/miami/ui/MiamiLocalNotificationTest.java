/*
 * Checks a local notification end to end through SdkRig, which supplies the activity, its
 * controller and the natives list of calls that reach the game. addLocalNotification schedules an
 * alarm. Firing that alarm through ShadowAlarmManager and idling the main looper lets the receiver
 * post the notification, which is then read back from the NotificationManager shadow. Sending the
 * notification's content intent records an activity start, and that intent is handed to newIntent,
 * where the activity forwards the id and uri to the game. Last, removal is checked id by id
 * against the alarms that remain scheduled.
 */
package jp.co.cyberagent.miami.ui;

import static jp.co.cyberagent.miami.SdkRig.natives;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import jp.co.cyberagent.miami.MainActivity;
import jp.co.cyberagent.miami.MainActivityTest;
import jp.co.cyberagent.miami.R;
import jp.co.cyberagent.miami.SdkRig;

/** The game's local notification: scheduled, shown by LocalNotificationReceiver, opened by a tap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowLocalNotification.class)
public class MiamiLocalNotificationTest {

    /**
     * A fresh rig is built before each test and closed after it, so scheduled alarms and recorded
     * natives do not carry over between tests.
     */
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
    public void scheduledNoticeShowsAndItsTapReachesTheGame() throws Exception {
        MiamiLocalNotification.addLocalNotification("A visitor is in your room", 30, "n7", "miami://room/7");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // RTC_WAKEUP is a wall-clock alarm that wakes the device when it fires.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        alarms.fireAlarm(alarm);
        // Idling the main looper runs the work the fired alarm queued; the notification is read
        // only after that.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The string id is used as the notification tag with 0 as the numeric id, so notices with
        // different ids do not replace one another.
        Notification shown = shadowOf(manager).getNotification("n7", 0);
        assertEquals("A visitor is in your room", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The channel must be the one named by the default_notification_channel_id resource.
        assertEquals(activity.getString(R.string.default_notification_channel_id), shown.getChannelId());

        // a second notice while the first is still shown: each tap hands on its own id and uri
        MiamiLocalNotification.addLocalNotification("The event starts", 40, "n8", "miami://event/8");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification second = shadowOf(manager).getNotification("n8", 0);

        // the tap starts MainActivity (singleTask), which Android hands the intent through onNewIntent
        for (Notification tapped : List.of(second, shown)) {
            // The notices are tapped in reverse order, second first. The natives list keeping that
            // order shows that each content intent carries its own extras rather than those of the
            // latest notice.
            tapped.contentIntent.send();
            Intent tap = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            rig.controller.newIntent(tap);
        }
        assertEquals(List.of("onOpenNotificationRef n8 miami://event/8", "onOpenNotificationRef n7 miami://room/7"), natives);

        // each id has its own alarm: removing one leaves the other
        MiamiLocalNotification.addLocalNotification("Later", 60, "n9", "miami://later");
        MiamiLocalNotification.addLocalNotification("Soon", 50, "n10", "miami://soon");
        MiamiLocalNotification.removeLocalNotification("n9");
        // After n9 is removed only n10's alarm remains, and after n10 is removed no alarm is left.
        assertEquals(1, alarms.getScheduledAlarms().size());
        MiamiLocalNotification.removeLocalNotification("n10");
        assertNull(alarms.peekNextScheduledAlarm());
    }
}

/*
 * Base receiver that schedules one-shot and repeating alarms and cancels them through
 * AlarmManager, using RTC wall-clock trigger times. Every path ends in the private
 * getOperation(context, requestCode, intent), which builds a broadcast PendingIntent, and request
 * code 0 is used when none is given. Cancelling rebuilds a PendingIntent from a plain Intent aimed
 * at the concrete subclass, so it matches only alarms set with an equivalent Intent and the same
 * request code.
 */
package jp.co.cyberagent.base.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import androidx.legacy.content.WakefulBroadcastReceiver;

abstract class AbstractAlarmBroadcastReceiver extends WakefulBroadcastReceiver {

    private final int DEFAULT_REQUEST_CODE = 0;

    private static AlarmManager getAlarm(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void setAlarm(Context context, long trigger, Intent intent) {
        setAlarm(context, DEFAULT_REQUEST_CODE, trigger, intent);
    }

    public void setAlarm(Context context, int requestCode, long trigger, Intent intent) {
        AlarmManager alarm = getAlarm(context);
        // With RTC the trigger is milliseconds since the epoch, and the alarm does not wake a
        // sleeping device. It fires when the device next wakes.
        alarm.set(AlarmManager.RTC, trigger, getOperation(context, requestCode, intent));
    }

    public void setRepeating(Context context, Intent intent, long trigger, long interval) {
        setRepeating(context, DEFAULT_REQUEST_CODE, intent, trigger, interval);
    }

    public void setRepeating(Context context, int requestCode, Intent intent, long trigger, long interval) {
        AlarmManager alarm = getAlarm(context);
        alarm.setRepeating(AlarmManager.RTC, trigger, interval, getOperation(context, requestCode, intent));
    }

    public void cancelAlarm(Context context) {
        cancelAlarm(context, DEFAULT_REQUEST_CODE);
    }

    public void cancelAlarm(Context context, int requestCode) {
        AlarmManager alarm = getAlarm(context);
        // AlarmManager.cancel matches by request code and Intent.filterEquals, which ignores
        // extras. An alarm set with an Intent that has another action or target class is not
        // cancelled here.
        alarm.cancel(getOperation(context, requestCode));
    }

    public PendingIntent getOperation(Context context) {
        return getOperation(context, DEFAULT_REQUEST_CODE);
    }

    public PendingIntent getOperation(Context context, int requestCode) {
        return getOperation(context, requestCode, new Intent(context, getClass()));
    }

    private PendingIntent getOperation(Context context, Intent intent) {
        return getOperation(context, DEFAULT_REQUEST_CODE, intent);
    }

    private PendingIntent getOperation(Context context, int requestCode, Intent intent) {
        // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this intent's extras.
        // FLAG_IMMUTABLE fixes the intent against changes by whoever fires it.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}

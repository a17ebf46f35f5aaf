package jp.co.cyberagent.miami.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.Calendar;

import jp.co.cyberagent.clay.ClayHelper;

public class MiamiLocalNotification {
    /**
     * sec is an offset from now, and RTC_WAKEUP wakes the device. Extras don't count when
     * PendingIntents are matched, and the request code is always 0, so every call resolves to the
     * same PendingIntent. set replaces any earlier alarm for it, and FLAG_UPDATE_CURRENT
     * overwrites its extras.
     */
    public static void addLocalNotification(String message, int sec, String notificationId, String uri) {
        PendingIntent intent = getPendingIntent(message, notificationId, uri);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, sec);

        AlarmManager manager = (AlarmManager) ClayHelper.getActivity().getSystemService(Activity.ALARM_SERVICE);
        manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intent);
    }

    /**
     * Cancels that shared PendingIntent, whatever notificationId is given.
     */
    public static void removeLocalNotification(String notificationId) {
      PendingIntent intent = getPendingIntent(null, notificationId, null);
      AlarmManager manager = (AlarmManager) ClayHelper.getActivity().getSystemService(Activity.ALARM_SERVICE);
      manager.cancel(intent);
    }

    public static void onOpenNotification(String notificationId, String uri) {
        onOpenNotificationRef(notificationId, uri);
    }

    private static native void onOpenNotificationRef(String notificationId, String uri);

    private static PendingIntent getPendingIntent(String message, String notificationId, String uri) {
        Intent intent = new Intent(ClayHelper.getActivity().getApplicationContext(), LocalNotificationReceiver.class);
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("message", message);
        intent.putExtra("uri", uri);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                ClayHelper.getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return pendingIntent;
    }
}

package jp.co.cyberagent.miami.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.Calendar;
import java.util.Objects;

import jp.co.cyberagent.clay.ClayHelper;

public class MiamiLocalNotification {
    /**
     * sec is an offset from now, and RTC_WAKEUP wakes the device. Extras don't count when
     * PendingIntents are matched, so the request code comes from notificationId: each id has its
     * own PendingIntent. set replaces any earlier alarm for the same id, and FLAG_UPDATE_CURRENT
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
     * Cancels the PendingIntent of that notificationId.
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

        return PendingIntent.getBroadcast(
                ClayHelper.getActivity(), Objects.hashCode(notificationId), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}

/*
 * Keeps the activity passed to init in static fields so the helper classes in this package can
 * reach a Context, and schedules local notifications through AlarmManager. init records the
 * activity and calls the native jniInit, and destroy clears both fields and calls jniDestroy. The
 * path, version, package and scheduling helpers dereference activity, so they need init to have
 * run. A scheduled alarm delivers a broadcast to NotificationReceiver, which posts the message as
 * a notification that opens MainActivity.
 */
package jp.co.cyberagent.clay;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import jp.co.cyberagent.miami.MainActivity;
import jp.co.cyberagent.miami.R;

public class ClayHelper {
  /**
   * Posts the notification for an alarm set by scheduleNotification, reading the id and message
   * extras placed there. The title and small icon come from the app's own label and icon.
   */
  public final static class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
      // Because of the 20000 ms timeout, the lock frees itself after 20 seconds even if the
      // release at the end is never reached.
      wakeLock.acquire(20000);
      // A missing id falls back to 0.
      int id = intent.getIntExtra("id", 0);
      String message = intent.getStringExtra("message");
      ApplicationInfo info = context.getApplicationInfo();
      Intent activityintent = new Intent(context, MainActivity.class);
      // Brings an existing MainActivity instance to the front instead of starting another one on
      // top.
      activityintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      // Android 12 and later require a mutability flag on every PendingIntent; FLAG_UPDATE_CURRENT
      // refreshes a matching one that already exists.
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id));
      builder.setContentTitle(info.loadLabel(context.getPackageManager()));
      builder.setContentText(message);
      builder.setSmallIcon(info.icon);
      builder.setTicker(message);
      builder.setAutoCancel(true);
      builder.setDefaults(Notification.DEFAULT_ALL);
      builder.setContentIntent(pendingIntent);
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Clears this app's earlier notifications first, so only the new message stays shown.
      manager.cancelAll();
      manager.notify(id, builder.build());
      wakeLock.release();
    }
  }

  /**
   * The activity given to init. Its being non-null is what isInitialised tests, and the
   * context-using helpers read it.
   */
  private static Activity activity = null;
  /**
   * Starts as the init activity and can be replaced through setCurrentActivity; within this class
   * only getCurrentActivity reads it.
   */
  private static Activity currentActivity = null;

  /**
   * While already initialised, a call is ignored, so jniInit runs once per init and destroy cycle.
   */
  public static void init(Activity activity) {
    if (!ClayHelper.isInitialised()) {
      ClayHelper.activity = activity;
      ClayHelper.currentActivity = activity;
      ClayHelper.jniInit(activity, activity.getAssets());
    }
  }

  public static void destroy() {
    if (ClayHelper.isInitialised()) {
      ClayHelper.activity = null;
      ClayHelper.currentActivity = null;
      ClayHelper.jniDestroy();
    }
  }

  private static native void jniInit(Context context, AssetManager assetManager);

  private static native void jniDestroy();

  public static boolean isInitialised() {
    return ClayHelper.activity != null;
  }

  public static Activity getActivity() {
    return activity;
  }

  public static void setCurrentActivity(Activity currentActivity) {
    ClayHelper.currentActivity = currentActivity;
  }

  public static Activity getCurrentActivity() {
    return currentActivity;
  }

  public static String getSourcePath() {
    return activity.getApplicationInfo().sourceDir;
  }

  public static String getStoragePath() {
    return activity.getFilesDir().getAbsolutePath();
  }

  public static String getCachePath() {
    return activity.getCacheDir().getAbsolutePath();
  }

  public static String getVersionName() {
    PackageManager manager = activity.getPackageManager();
    try {
      PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
      return info.versionName;
    } catch (Exception e) {
      // Any lookup failure gives an empty string instead of an exception.
      return "";
    }
  }

  public static String getPackageName() {
    return activity.getPackageName();
  }

  /**
   * time is wall-clock epoch milliseconds, and RTC_WAKEUP wakes the device for it. The request
   * code is id, so scheduling the same id again updates the extras and replaces the earlier alarm.
   */
  public static void scheduleNotification(int id, String message, long time) {
    Intent notificationIntent = new Intent(activity.getApplicationContext(), NotificationReceiver.class);
    notificationIntent.putExtra("id", id);
    notificationIntent.putExtra("message", message);
    PendingIntent broadcast = PendingIntent.getBroadcast(activity, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    alarmManager.set(AlarmManager.RTC_WAKEUP, time, broadcast);
  }

  /**
   * Rebuilds a PendingIntent that matches the scheduled one by request code and target; extras
   * take no part in matching, so the id alone is enough to cancel.
   */
  public static void unscheduleNotification(int id) {
    Intent notificationIntent = new Intent(activity.getApplicationContext(), NotificationReceiver.class);
    PendingIntent broadcast = PendingIntent.getBroadcast(activity, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(broadcast);
  }

  public static void registerConnectivityReceiver() {
    ConnectivityReceiver.register(activity);
  }

  public static void unregisterConnectivityReceiver() {
    ConnectivityReceiver.unregister(activity);
  }

  public static void registerSignalStrengthListener() {
    SignalStrengthListener.register(activity);
  }

  public static void unregisterSignalStrengthListener() {
    SignalStrengthListener.unregister(activity);
  }
}

/*
 * Schedules local notifications on Android and manages the notification channels they are posted
 * to. onStart stores the system NotificationManager, and the channel and send methods read it
 * afterwards, so the plugin must be started before they are called. createNotificationChannel
 * registers or updates a channel. sendNotification then checks the WAKE_LOCK permission, resolves
 * the channel, builds a Notification through setBuilder and hands it to
 * NotificationAlarmBroadcastReceiverForO to be shown at the given time. Results go back through
 * the callback as an Either: right for success, left for an ApiException.
 */
package jp.co.cyberagent.base.notification;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.Plugin;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.util.BLog;

/**
 * 通知プラグインクラスです。
 */
@SuppressLint("NewApi")
public class Notifier extends Plugin {

    /**
     * Default channel id. The short createNotificationChannel always uses it, and sendNotification
     * falls back to it when the caller passes a null or empty channel id.
     */
    public static final String CHANNEL_ID = "cab_channel_id";

    private static final String TAG = Notifier.class.getSimpleName();
    private static final boolean IS_BYPASS_DND = false;
    /**
     * A null group makes the groupId/groupName check in the full createNotificationChannel fail,
     * so the short overload never creates a channel group.
     */
    private static final String GROUP = null;
    private static final int DEFAULT_REQUEST_CODE = 0;
    /**
     * VISIBILITY_PRIVATE: on a secure lock screen the notification appears with its content
     * hidden.
     */
    private static final int LOCK_SCREEN_VISIBILITY = Notification.VISIBILITY_PRIVATE;
    /**
     * These three values form the channel vibration pattern {0, 1000, 0}: wait 0 ms, vibrate 1000
     * ms, pause 0 ms.
     */
    private static final long NOTIFY_VIBRATION_OFFSET = 0;
    private static final long NOTIFY_VIBRATION_DURATION = 1000;
    private static final long NOTIFY_VIBRATION_STOP_DURATION = 0;
    /**
     * LED colour and the on/off durations in ms. They are applied only on the
     * NotificationCompat.Builder path.
     */
    private static final int NOTIFY_LED_COLOR = Color.BLUE;
    private static final int NOTIFY_LED_DURATION = 1000;

    /**
     * Assigned in onStart. createNotificationChannel checks it for null, but the send, find and
     * cancel methods use it directly.
     */
    private NotificationManager mNotificationManager;
    private NotificationManagerCompat mNotificationManagerCompat;

    /**
     * Private, so instances come only from to() or create().
     */
    private Notifier() {
    }

    /**
     * Returns whatever getPlugin supplies for this class.
     */
    public static Notifier to() {
        return getPlugin(Notifier.class);
    }

    /**
     * The returned instance has no NotificationManager until onStart runs on it.
     */
    public static Notifier create() {
        return new Notifier();
    }

    /**
     * T is either Notification.Builder or NotificationCompat.Builder; instanceof picks the cast,
     * and any other type fails the cast in the else branch. The package name is first set as
     * ticker, title and text and is overwritten only by a non-empty title or description. For
     * example, title null and description "Hi" gives the package name as the title and "Hi" as the
     * text. Auto-cancel is on, so tapping dismisses the notification.
     */
    private static <T> void setBuilder(T builder, Context context, int iconResId, Date date, boolean sound, boolean lights, boolean postFilter,
                                       int requestCode, Activity activity, String title, String description) {
        boolean isNotificationBuilder = builder instanceof Notification.Builder;
        if (isNotificationBuilder) {
            ((Notification.Builder) builder)
                    .setTicker(context.getPackageName())
                    .setContentTitle(context.getPackageName())
                    .setContentText(context.getPackageName())
                    .setWhen(date.getTime())
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setSmallIcon(iconResId);
            ((Notification.Builder) builder)
                    .setShowWhen(true);
        } else {
            ((NotificationCompat.Builder) builder)
                    .setTicker(context.getPackageName())
                    .setContentTitle(context.getPackageName())
                    .setContentText(context.getPackageName())
                    .setWhen(date.getTime())
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setSmallIcon(iconResId);
            ((NotificationCompat.Builder) builder)
                    .setShowWhen(true);
        }
        // When sound is true, the system's default notification sound URI is attached.
        if (sound) {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (isNotificationBuilder) {
                ((Notification.Builder) builder)
                        .setSound(soundUri);
            } else {
                ((NotificationCompat.Builder) builder)
                        .setSound(soundUri);
            }
        }
        // Lights are set only on the compat builder. On the Notification.Builder path the lights
        // follow the channel's enableLights setting.
        if (lights && builder instanceof NotificationCompat.Builder) {
            ((NotificationCompat.Builder) builder)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setLights(NOTIFY_LED_COLOR, NOTIFY_LED_DURATION, NOTIFY_LED_DURATION);
        }
        // TextUtils.isEmpty treats null and "" alike, so either one keeps the package-name
        // defaults.
        if (!TextUtils.isEmpty(title)) {
            if (isNotificationBuilder) {
                ((Notification.Builder) builder)
                        .setTicker(title)
                        .setContentTitle(title);
            } else {
                ((NotificationCompat.Builder) builder)
                        .setTicker(title)
                        .setContentTitle(title);
            }
        }
        if (!TextUtils.isEmpty(description)) {
            if (isNotificationBuilder) {
                ((Notification.Builder) builder)
                        .setContentText(description);
            } else {
                ((NotificationCompat.Builder) builder)
                        .setContentText(description);
            }
        }

        // The intent targets the class of the passed activity, not that instance. SINGLE_TOP and
        // REORDER_TO_FRONT reuse an existing instance instead of stacking a new one.
        Intent intent = new Intent(context, activity.getClass());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        intent.addFlags(flags);

        // FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent with the same
        // requestCode. A notification scheduled earlier with the same code then loses its working
        // tap action. Android 12 and later require an explicit mutability flag, which is why
        // FLAG_IMMUTABLE is set.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (isNotificationBuilder) {
            ((Notification.Builder) builder)
                    .setContentIntent(pendingIntent); // 通知押下時のpendingIntent
        } else {
            ((NotificationCompat.Builder) builder)
                    .setContentIntent(pendingIntent); // 通知押下時のpendingIntent
        }
        // The full-screen intent reuses the tap PendingIntent, and true marks it as high priority.
        if (postFilter) {
            if (isNotificationBuilder) {
                ((Notification.Builder) builder)
                        .setFullScreenIntent(pendingIntent, true);
            } else {
                ((NotificationCompat.Builder) builder)
                        .setFullScreenIntent(pendingIntent, true);
            }
        }
    }

    /**
     * The manager is taken from getContext(), not from the context parameter, before the
     * superclass start runs.
     */
    @Override
    protected Async<Void, AsyncException> onStart(Context context, Base base) {
        mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        return super.onStart(context, base);
    }

    /**
     * Uses the fixed CHANNEL_ID, no DND bypass, no group and private lock-screen visibility,
     * passing the caller's remaining options through.
     */
    public void createNotificationChannel(String channelName,
                                          int importanceType,
                                          String description,
                                          boolean isUseBadge,
                                          boolean isVibration,
                                          boolean isLight,
                                          Callback<String, ApiException> callback) {
        String groupId = GROUP;
        String groupName = GROUP;
        createNotificationChannel(CHANNEL_ID,
                channelName,
                importanceType,
                IS_BYPASS_DND,
                description,
                groupId,
                groupName,
                LOCK_SCREEN_VISIBILITY,
                isUseBadge,
                isVibration,
                isLight,
                callback);
    }

    /**
     * The id match is case-insensitive. A matching existing channel gets the new name and
     * importance and is then registered again. Otherwise a fresh channel is built. Either way, the
     * settings below are applied before the createNotificationChannel call.
     */
    public void createNotificationChannel(String channelId,
                                          String channelName,
                                          int importanceType,
                                          boolean isBypassDnd,
                                          String description,
                                          String groupId,
                                          String groupName,
                                          int lockScreenVisibility,
                                          boolean isBadgeShow,
                                          boolean isVibrationEnable,
                                          boolean isLightEnable,
                                          Callback<String, ApiException> callback) {
        if (mNotificationManager != null) {
            NotificationChannel notificationChannel;
            // Returns this app's channels. An empty list skips the search and goes straight to a
            // new channel.
            List<NotificationChannel> channelList = mNotificationManager.getNotificationChannels();
            if (channelList.size() > 0) {
                notificationChannel = null;
                for (NotificationChannel channel : channelList) {
                    if (channel.getId().equalsIgnoreCase(channelId)) {
                        channel.setName(channelName);
                        channel.setImportance(importanceType);
                        notificationChannel = channel;
                        break;
                    }
                }
                // No id matched, so a new channel is made with the caller's id.
                if (notificationChannel == null) {
                    notificationChannel = new NotificationChannel(channelId, channelName, importanceType);
                }
            } else {
                notificationChannel = new NotificationChannel(channelId, channelName, importanceType);
            }

            // DND=Do Not Disturb（おやすみモード）
            notificationChannel.setBypassDnd(isBypassDnd);

            // A null description leaves an existing channel's description unchanged.
            if (description != null) {
                notificationChannel.setDescription(description);
            }

            // Both values are needed. The group is registered before the channel refers to it
            // through setGroup.
            if (groupId != null && groupName != null) {
                NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(groupId, groupName);
                mNotificationManager.createNotificationChannelGroup(notificationChannelGroup);
                notificationChannel.setGroup(groupId);
            }
            notificationChannel.setLockscreenVisibility(lockScreenVisibility);

            // 通知の点等をアプリアイコンにつけるかの設定
            notificationChannel.setShowBadge(isBadgeShow);

            // バイブレーション機能のON/OFF
            notificationChannel.enableVibration(isVibrationEnable);
            // The pattern is set only when vibration is on. Otherwise the channel keeps whatever
            // pattern it already had.
            if (isVibrationEnable) {
                // 待機、振動、停止の各時間(ms)
                long[] vibrationPattern = {NOTIFY_VIBRATION_OFFSET,
                        NOTIFY_VIBRATION_DURATION,
                        NOTIFY_VIBRATION_STOP_DURATION};
                notificationChannel.setVibrationPattern(vibrationPattern);
            }

            // LEDが点滅して通知してくれる機能のON/OFF
            if (isLightEnable) {
                // enableLights is called only with true. Passing false leaves the channel's
                // earlier light setting as it was.
                notificationChannel.enableLights(isLightEnable);
            }
            // Registers the new channel or updates the existing one. The callback gets the
            // channel's stored id, which may differ in case from the argument: asking for
            // "CAB_CHANNEL_ID" when "cab_channel_id" exists returns "cab_channel_id".
            mNotificationManager.createNotificationChannel(notificationChannel);
            callback(callback, Either.right(notificationChannel.getId()));
        }
        else {
            // Without a manager, the callback still reports success, but with an empty id.
            callback(callback, Either.right(""));
        }
    }

    /**
     * Uses request code 0, no sound, lights or full-screen intent, and a null channel, which
     * resolves to CHANNEL_ID.
     */
    public void sendNotification(Context context,
                                 Date date,
                                 String title,
                                 String description,
                                 int iconResId,
                                 Activity activity,
                                 Callback<Integer, ApiException> callback) {
        sendNotification(context,
                DEFAULT_REQUEST_CODE,
                date,
                title,
                description,
                iconResId,
                activity,
                false,
                false,
                false,
                null,
                callback);
    }

    /**
     * The same defaults as above, but with the caller's channel id.
     */
    public void sendNotification(Context context,
                                 Date date,
                                 String title,
                                 String description,
                                 int iconResId,
                                 Activity activity,
                                 String channelId,
                                 Callback<Integer, ApiException> callback) {
        sendNotification(context,
                DEFAULT_REQUEST_CODE,
                date,
                title,
                description,
                iconResId,
                activity,
                false,
                false,
                false,
                channelId,
                callback);
    }

    /**
     * The caller chooses the request code, which later keys the alarm and the tap PendingIntent.
     * The channel falls back to CHANNEL_ID.
     */
    public void sendNotification(Context context,
                                 int requestCode,
                                 Date date,
                                 String title,
                                 String description,
                                 int iconResId,
                                 Activity activity,
                                 Callback<Integer, ApiException> callback) {
        sendNotification(context,
                requestCode,
                date,
                title,
                description,
                iconResId,
                activity,
                false,
                false,
                false,
                null,
                callback);
    }

    /**
     * The caller chooses both the request code and the channel, and the other options are off.
     */
    public void sendNotification(Context context,
                                 int requestCode,
                                 Date date,
                                 String title,
                                 String description,
                                 int iconResId,
                                 Activity activity,
                                 String channelId,
                                 Callback<Integer, ApiException> callback) {
        sendNotification(context,
                requestCode,
                date,
                title,
                description,
                iconResId,
                activity,
                false,
                false,
                false,
                channelId,
                callback);
    }

    /**
     * All the other sendNotification overloads end here. Control passes through the permission
     * check, then channel lookup, then building and scheduling.
     */
    public void sendNotification(Context context,
                                 int requestCode,
                                 Date date,
                                 String title,
                                 String description,
                                 int iconResId,
                                 Activity activity,
                                 boolean sound,
                                 boolean lights,
                                 boolean postFilter,
                                 String channelId,
                                 Callback<Integer, ApiException> callback) {
        // Context and activity must be non-null, because toString is called on both here.
        BLog.d(TAG, "sendNotification date=" + date + ", context=" + context.toString() + ", activity=" + activity.toString());
        // isWakeLockDenied is true when WAKE_LOCK is not granted. That case ends in a 403 ApiException and
        // nothing is scheduled.
        boolean isWakeLockDenied = context.checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED;
        if (isWakeLockDenied) {
            callback(callback, Either.left(new ApiException(HttpURLConnection.HTTP_FORBIDDEN, "permission.not.granted", "localhost")));
        }
        else {
            // A null or empty channelId falls back to CHANNEL_ID.
            String usingChannelId = TextUtils.isEmpty(channelId) ? CHANNEL_ID : channelId;
            int index = findChannel(usingChannelId);
            boolean isAvailableChannel = index != -1;
            if (isAvailableChannel) {
                // Passes the id stored by the system rather than the caller's string, so a case
                // mismatch is resolved. The index is reused on a second getNotificationChannels
                // call, so it assumes both calls list the channels in the same order.
                sendNotificationForO(context, requestCode, date, title, description, iconResId, activity, sound, lights, postFilter, mNotificationManager.getNotificationChannels().get(index).getId());
                // Reports 0 as soon as scheduling has been handed off, not when the notification
                // is shown.
                callback(callback, Either.right(0));
            }
            else {
                // todo ちゃんと試験してステータスコードの修正
                callback(callback, Either.left(new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "unknown", "localhost")));
            }
        }
    }

    /**
     * チャンネル登録がチェックするメソッド。
     * @param channelId 通知チャンネルId
     * @return チャンネル登録されている場合：index 登録されていない場合：-1
     */
    private int findChannel(String channelId) {
        // Returns the first case-insensitive id match. An empty id or an empty list gives -1.
        List <NotificationChannel> channelList = mNotificationManager.getNotificationChannels();
        if (!TextUtils.isEmpty(channelId) && channelList != null && channelList.size() > 0) {
            for (int index = 0; index < channelList.size(); index++) {
                if (channelList.get(index).getId().equalsIgnoreCase(channelId)) {
                    return index;
                }
            }
        }
        return -1;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void sendNotificationForO(Context context,
                                      int requestCode,
                                      Date date,
                                      String title,
                                      String description,
                                      int iconResId,
                                      Activity activity,
                                      boolean sound,
                                      boolean lights,
                                      boolean postFilter,
                                      String channelId) {
        // This builder is bound to the channel, so the channel's importance, vibration and lights
        // apply.
        Notification.Builder builder = new Notification.Builder(context, channelId);
        setBuilder(builder, context, iconResId, date, sound, lights, postFilter, requestCode, activity, title, description);
        Notification notification = builder.build();
        // The NotificationChannel object is passed along with the built notification.
        NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(channelId);
        long timeMillis = date.getTime();
        // The trigger time is date.getTime(), in epoch milliseconds.
        NotificationAlarmBroadcastReceiverForO.to().notifyAt(context, requestCode, notification, timeMillis, title, description, notificationChannel);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private void sendNotificationForN(Context context,
                                      int requestCode,
                                      Date date,
                                      String title,
                                      String description,
                                      int iconResId,
                                      Activity activity,
                                      boolean sound,
                                      boolean lights,
                                      boolean postFilter) {
        // Builds with NotificationCompat.Builder without a channel id and schedules through
        // NotificationAlarmBroadcastReceiver rather than the ForO receiver.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        setBuilder(builder, context, iconResId, date, sound, lights, postFilter, requestCode, activity, title, description);
        Notification notification = builder.build();
        long timeMillis = date.getTime();
        NotificationAlarmBroadcastReceiver.to().notifyAt(context, requestCode, notification, timeMillis, title, description);
    }

    /**
     * 表示済みのNotificationを全てキャンセルします。
     */
    public void cancelAllShownNotification() {
        // Only notifications already shown are removed. Alarms not yet fired still post later.
        mNotificationManager.cancelAll();
    }

    /**
     * 引数で指定したリクエストコードで表示済みのNotificationをキャンセルします。
     *
     * @param requestCode キャンセルしたい通知メッセージのリクエストコードを指定します。
     */
    public void cancelShownNotification(int requestCode) {
        // requestCode is passed as the notification id, so this removes a notification only if it
        // was posted under that id.
        mNotificationManager.cancel(requestCode);
    }

    /**
     * 引数で指定したリクエストコードで送信予定のNotificationをキャンセルします。
     *
     * @param requestCode キャンセルしたい通知メッセージのリクエストコードを指定します。
     */
    public void cancelSendingNotification(Context context, int requestCode) {
        // Cancels only alarms scheduled through NotificationAlarmBroadcastReceiverForO. A
        // notification that is already visible stays shown.
        NotificationAlarmBroadcastReceiverForO.to().cancelAlarm(context, requestCode);
    }
}

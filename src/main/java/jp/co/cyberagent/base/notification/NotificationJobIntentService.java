/*
 * Posts scheduled notifications through a JobIntentService; NotificationAlarmBroadcastReceiverForO
 * hands work here when its alarm fires. The static createIntent methods pack a Notification,
 * title, text and request code, plus an optional NotificationChannel, into an Intent. enqueueWork
 * schedules that Intent for this class. onHandleWork then runs on JobIntentService's worker thread
 * and posts the Notification, using the request code as its ID. The title, text and channel extras
 * are written but are not read back by showNotification.
 */
package jp.co.cyberagent.base.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

public class NotificationJobIntentService extends JobIntentService {

    private static final String TAG = NotificationJobIntentService.class.getSimpleName();

    /**
     * 通知イベントのNotificationをIntentに保持するのに使用するキー
     */
    private static final String EXTRA_NOTIFICATION = "extra_notification";
    /**
     * 通知のタイトルをIntentに保持するのに使用するキー
     */
    private static final String EXTRA_CONTENT_TITLE = "extra_content_title";
    /**
     * 通知のテキストをIntentに保持するのに使用するキー
     */
    private static final String EXTRA_CONTENT_TEXT = "extra_content_text";
    /**
     * リクエストコード
     */
    private static final String EXTRA_REQUEST_CODE = "extra_request_code";

    /**
     * 通知チャンネル
     */
    private static final String EXTRA_NOTIFICATION_CHANNEL = "extra_notification_channel";
    /**
     * NotificationManager
     */
    private NotificationManager mNotificationManager;

    /**
     * JobIntentServiceを起動する
     *
     * @param context
     * @param intent
     * @param jobId
     */
    public static void enqueueWork(Context context, Intent intent, int jobId) {
        // JobIntentService requires every enqueue for the same service class to use the same
        // jobId. The receiver always passes 1.
        enqueueWork(context, NotificationJobIntentService.class, jobId, intent);
    }

    /**
     * Intentの作成
     *
     * @param context
     * @param notification 通知に表示するNotification
     * @param contextText 通知のテキスト
     * @param requestCode 通知に対するリクエストコード
     * @return intent
     */
    static Intent createIntent(Context context, Notification notification, String contentTitle, String contextText, int requestCode) {
        Intent intent = new Intent(context, NotificationJobIntentService.class);
        intent.putExtra(EXTRA_NOTIFICATION, notification);
        intent.putExtra(EXTRA_CONTENT_TITLE, contentTitle);
        intent.putExtra(EXTRA_CONTENT_TEXT, contextText);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        return intent;
    }

    /**
     * Intentの作成
     *
     * @param context
     * @param notification 通知に表示するNotification
     * @param contextText 通知のテキスト
     * @param channel 通知するときに指定する通知チャンネル
     * @param requestCode 通知に対するリクエストコード
     * @return intent
     */
    static Intent createIntent(Context context, Notification notification, String contentTitle, String contextText, NotificationChannel channel, int requestCode) {
        // The channel overload builds on the base intent and only adds the channel extra, so both
        // overloads carry the same request code key.
        Intent intent = createIntent(context, notification, contentTitle, contextText, requestCode);
        intent.putExtra(EXTRA_NOTIFICATION_CHANNEL, channel);
        return intent;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The NotificationManager is cached in onCreate, which runs before onHandleWork.
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /* (non-Javadoc)
     * @see androidx.core.app.JobIntentService#onHandleWork(android.content.Intent)
     */
    @Override
    protected void onHandleWork(Intent intent) {
        showNotification(intent.getExtras());
    }

    private void showNotification(Bundle bundle) {
        if (bundle == null) {
            // Without extras there is nothing to show, so a warning is logged and the work ends.
            Log.w(TAG, "bundle is null.");
            return;
        }
        Notification notification = bundle.getParcelable(EXTRA_NOTIFICATION);
        if (notification == null) {
            return;
        }
        // A missing request code reads as 0. Because the request code is the notification ID, two
        // alarms that share a code, such as two using the default 0, leave only the later
        // notification on screen.
        int requestCode = bundle.getInt(EXTRA_REQUEST_CODE);
        mNotificationManager.notify(requestCode, notification);
    }
}

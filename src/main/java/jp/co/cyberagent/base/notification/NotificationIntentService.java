/*
 * Shows a scheduled notification from a background IntentService. createIntent packs a
 * Notification with a title and text into an Intent aimed at this service. onCreate caches the
 * NotificationManager, then onHandleIntent posts the notification and releases the
 * WakefulBroadcastReceiver wake lock. Only the Notification extra is read back; the title and text
 * are stored but never used here.
 */
package jp.co.cyberagent.base.notification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 *
 * Alarmを使って通知する場合に用いるIntentService実装
 * <p>マニフェストへの定義が必要です。</p>
 * <pre>
  	&lt;service android:name=&quot;jp.co.cyberagent.base.notification.NotificationIntentService&quot;
  			 android:exported=&quot;false&quot; /&gt;
 * </pre>
 */
public class NotificationIntentService extends IntentService {

	private static final String TAG = NotificationIntentService.class.getSimpleName();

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
	 * NotificationManager
	 */
	private NotificationManager mNotificationManager;
	
	/**
	 * Creates the service with the worker thread name "NotificationIntentService".
	 */
	public NotificationIntentService() {
		super("NotificationIntentService");
	}
	
	/**
	 * Intentの作成
	 * @param context
	 * @param notification 通知に表示するNotification
	 * @param contextText 通知のテキスト
	 * @return intent
	 */
	static Intent createIntent(Context context, Notification notification, String contentTitle, String contextText) {
		Intent intent = new Intent(context, NotificationIntentService.class);
		intent.putExtra(EXTRA_NOTIFICATION, notification);
		intent.putExtra(EXTRA_CONTENT_TITLE, contentTitle);
		intent.putExtra(EXTRA_CONTENT_TEXT, contextText);
		return intent;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The manager is fetched once here, before any intent is handled, and is reused by
		// showNotification.
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * 通知イベントの発生した通知を行う
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			showNotification(intent.getExtras());
		} finally {
			// This sits in finally so the wake lock is released even when posting the notification
			// throws.
			WakefulBroadcastReceiver.completeWakefulIntent(intent);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "NotificationIntentService.onDestroy");
		super.onDestroy();
	}
	
	private void showNotification(Bundle bundle) {
		// A missing bundle or a missing Notification ends the work quietly, with no notification
		// posted.
		if (bundle == null) {
			return;
		}
		Notification notification = bundle.getParcelable(EXTRA_NOTIFICATION);
		if (notification == null) {
			return;
		}
		// The notification ID comes from the object's hash code, not from a request code, so the
		// caller does not choose it.
		mNotificationManager.notify(notification.hashCode(), notification);
	}
}

package jp.co.cyberagent.base.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Alarmを使って通知する場合に用いるBroadcastReceiver実装
 * <p>マニフェストへの定義が必要です。</p>
 * <pre>
  	&lt;receiver android:name=&quot;jp.co.cyberagent.base.notification.NotificationAlarmBroadcastReceiver&quot; /&gt;
 * </pre>
 */
public class NotificationAlarmBroadcastReceiver extends WakefulBroadcastReceiver {

	private static final String TAG = NotificationAlarmBroadcastReceiver.class
			.getSimpleName();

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
	 * デフォルトのリクエストコード
	 */
	private static final int DEFAULT_REQUEST_CODE = 0;

	/**
	 * インスタンスの取得
	 */
	public static NotificationAlarmBroadcastReceiver to() {
		// Returns a new receiver with no state. All methods work from the Context passed in.
		return new NotificationAlarmBroadcastReceiver();
	}

	/**
	 * {@link AlarmManager}の取得
	 */
	private static AlarmManager getAlarm(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Alarmの設定
	 * @param context
	 * @param requestCode
	 * @param triggerAtMillis 通知時間
	 * @param intent
	 */
	public void setAlarm(Context context, int requestCode, long triggerAtMillis, Intent intent) {
		AlarmManager alarm = getAlarm(context);
		// RTC_WAKEUP uses wall-clock epoch millis and wakes the device. set may deliver late on
		// newer platforms.
		alarm.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, getOperation(context, requestCode, intent));
	}

	/**
	 * PendingIntentの取得
	 * @param context
	 * @param requestCode PendingIntentに指定するリクエストコード
	 */
	public PendingIntent getOperation(Context context, int requestCode) {
		// Extras are ignored when matching PendingIntents, so this plain intent finds the alarm
		// set with the same requestCode.
		return getOperation(context, requestCode, new Intent(context, getClass()));
	}

	/**
	 * PendingIntentの取得
	 * @param context
	 * @param requestCode PendingIntentに指定するリクエストコード
	 * @param intent PendingIntetに指定するIntent
	 */
	private PendingIntent getOperation(Context context, int requestCode, Intent intent) {
		// FLAG_UPDATE_CURRENT reuses the PendingIntent for the same requestCode and replaces its
		// extras. A second alarm with the same code replaces the first.
		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * アラームの削除
	 * @param context
	 * @param requestCode 削除するリクエストコード
	 */
	public void cancelAlarm(Context context, int requestCode) {
		AlarmManager alarm = getAlarm(context);
		// Cancels whatever notifyAt scheduled under this requestCode, whatever extras it carried.
		alarm.cancel(getOperation(context, requestCode));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only logs the delivery. Subclasses can override this to act on the extras.
		Log.d(TAG, "onReceive context=" + context.toString() + ", intent=" + intent.toString());
	}

	/**
	 * 通知
	 * @param context
	 * @param notification 通知に表示するNotification
	 * @param triggerAtMillis 通知時間
	 * @param contentTitle 通知のタイトル
	 * @param contextText 通知のテキスト
	 */
	public void notifyAt(Context context, Notification notification, long triggerAtMillis, String contentTitle, String contextText) {
		// All calls without a request code share code 0, so each one replaces the previous pending
		// alarm.
		notifyAt(context, DEFAULT_REQUEST_CODE, notification, triggerAtMillis, contentTitle, contextText);
	}

	/**
	 * 通知
	 * @param context
	 * @param requestCode アラームに指定するリクエストコード
	 * @param notification 通知に表示するNotification。
	 * Notificationにリクエストコードを指定している場合、通知するときにID重複によって前の通知が上書きされてしまい、正常に通知されない。
	 * @param triggerAtMillis 通知時間
	 * @param contentTitle 通知のタイトル
	 * @param contextText 通知のテキスト
	 */
	public void notifyAt(Context context, int requestCode, Notification notification, long triggerAtMillis, String contentTitle, String contextText) {
		setAlarm(context, requestCode, triggerAtMillis, createIntent(context, notification, contentTitle, contextText));
	}
	
	/**
	 * Intentの作成
	 * @param context
	 * @param notification 通知に表示するNotification
	 * @param contextText 通知のテキスト
	 * @return intent
	 */
	private Intent createIntent(Context context, Notification notification, String contentTitle, String contextText) {
		// Targets getClass(), so a subclass receives its own alarms.
		Intent intent = new Intent(context, getClass());
		intent.putExtra(EXTRA_NOTIFICATION, notification);
		intent.putExtra(EXTRA_CONTENT_TITLE, contentTitle);
		intent.putExtra(EXTRA_CONTENT_TEXT, contextText);
		return intent;
	}
}

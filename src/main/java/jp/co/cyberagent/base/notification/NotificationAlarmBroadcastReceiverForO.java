package jp.co.cyberagent.base.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Alarmを使って通知する場合に用いるBroadcastReceiver実装
 * Android OREO以上の場合に使用します。
 * <p>マニフェストへの定義が必要です。</p>
 * <pre>
 &lt;service android:name=&quot;jp.co.cyberagent.base.notification.NotificationJobIntentService&quot;
 android:exported=&quot;false&quot;
 android:permission=&quot;android.permission.BIND_JOB_SERVICE&quot;&gt;
 &lt;/service&gt;

 &lt;receiver android:name=&quot;jp.co.cyberagent.base.notification.NotificationAlarmBroadcastReceiverForO&quot; /&gt;
 * </pre>
 */
public class NotificationAlarmBroadcastReceiverForO extends BroadcastReceiver {

	/**
	 * Receiver for alarms on Oreo and later. The work is handed to NotificationJobIntentService
	 * instead of being done in the receiver.
	 */
	private static final String TAG = NotificationAlarmBroadcastReceiverForO.class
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
	 * 通知チャンネル
	 */
	private static final String EXTRA_NOTIFICATION_CHANNEL = "extra_notification_channel";

	/**
	 * リクエストコード
	 */
	private static final String EXTRA_REQUEST_CODE = "extra_request_code";
	/**
	 * デフォルトのリクエストコード
	 */
	private static final int DEFAULT_REQUEST_CODE = 0;

	/**
	 * インスタンスの取得
	 */
	public static NotificationAlarmBroadcastReceiverForO to() {
		return new NotificationAlarmBroadcastReceiverForO();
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
		// Exact, allowed to fire while idle (Doze), and wakes the device. This call needs API 23 or
		// later.
		alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, getOperation(context, requestCode, intent));
	}

	/**
	 * PendingIntentの取得
	 * @param context
	 * @param requestCode PendingIntentに指定するリクエストコード
	 */
	public PendingIntent getOperation(Context context, int requestCode) {
		// Extras are ignored when matching PendingIntents, so this intent matches an alarm set
		// with the same requestCode.
		return getOperation(context, requestCode, new Intent(context, getClass()));
	}

	/**
	 * PendingIntentの取得
	 * @param context
	 * @param requestCode PendingIntentに指定するリクエストコード
	 * @param intent PendingIntetに指定するIntent
	 */
	private PendingIntent getOperation(Context context, int requestCode, Intent intent) {
		// FLAG_UPDATE_CURRENT reuses the PendingIntent for the same requestCode and overwrites its
		// extras. A later notifyAt with the same code replaces the earlier alarm.
		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * アラームの削除
	 * @param context
	 * @param requestCode 削除するリクエストコード
	 */
	public void cancelAlarm(Context context, int requestCode) {
		AlarmManager alarm = getAlarm(context);
		// Cancels the alarm scheduled under this requestCode, regardless of its extras.
		alarm.cancel(getOperation(context, requestCode));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive context=" + context.toString() + ", intent=" + intent.toString());

		Bundle bundle = intent.getExtras();
		// Only the channel variants store the request code. Otherwise getInt yields 0, and the
		// notification is posted with id 0.
		int requestCode = bundle.getInt(EXTRA_REQUEST_CODE);
		// The Notification and channel travel as Parcelables. The Bundle only carries what
		// createIntent put in.
		Intent serviceIntent = NotificationJobIntentService.createIntent(context,
				bundle.getParcelable(EXTRA_NOTIFICATION),
				bundle.getString(EXTRA_CONTENT_TITLE),
				bundle.getString(EXTRA_CONTENT_TEXT),
				bundle.getParcelable(EXTRA_NOTIFICATION_CHANNEL),
				requestCode);
		// Job id 1 is used for every enqueue. JobIntentService expects one fixed id per service
		// class, so calls queue rather than conflict.
		NotificationJobIntentService.enqueueWork(context, serviceIntent, 1);
	}

	/**
	 * 通知
	 * Androidチャンネルにデフォルトチャンネルを使う場合
	 * @param context
	 * @param notification 通知に表示するNotification
	 * @param triggerAtMillis 通知時間
	 * @param contentTitle 通知のタイトル
	 * @param contextText 通知のテキスト
	 */
	public void notifyAt(Context context, Notification notification, long triggerAtMillis, String contentTitle, String contextText) {
		// Uses request code 0, so the alarm shares a PendingIntent with other default calls and
		// replaces them.
		notifyAt(context, DEFAULT_REQUEST_CODE, notification, triggerAtMillis, contentTitle, contextText);
	}

	/**
	 * 通知
	 * Androidチャンネルを明示的に利用する場合
	 * @param context
	 * @param notification 通知に表示するNotification
	 * @param triggerAtMillis 通知時間
	 * @param contentTitle 通知のタイトル
	 * @param contextText 通知のテキスト
	 * @param channel 通知チャンネル
	 */
	public void notifyAt(Context context, Notification notification, long triggerAtMillis, String contentTitle, String contextText, NotificationChannel channel) {
		// Uses request code 0 while still passing the channel and code through the extras.
		notifyAt(context, DEFAULT_REQUEST_CODE, notification, triggerAtMillis, contentTitle, contextText, channel);
	}

	/**
	 * 通知
	 * Androidチャンネルにデフォルトチャンネルを使う場合
	 * @param context
	 * @param requestCode アラームに指定するリクエストコード
	 * @param notification 通知に表示するNotification。
	 * Notificationにリクエストコードを指定している場合、通知するときにID重複によって前の通知が上書きされてしまい、正常に通知されない。
	 * @param triggerAtMillis 通知時間
	 * @param contentTitle 通知のタイトル
	 * @param contextText 通知のテキスト
	 */
	public void notifyAt(Context context, int requestCode, Notification notification, long triggerAtMillis, String contentTitle, String contextText) {
		// This path stores no request code or channel in the extras.
		setAlarm(context, requestCode, triggerAtMillis, createIntent(context, notification, contentTitle, contextText));
	}

	/**
	 * 通知
	 * Androidチャンネルを明示的に利用する場合
	 * @param context
	 * @param requestCode アラームに指定するリクエストコード
	 * @param notification 通知に表示するNotification。
	 * Notificationにリクエストコードを指定している場合、通知するときにID重複によって前の通知が上書きされてしまい、正常に通知されない。
	 * @param triggerAtMillis 通知時間
	 * @param contentTitle 通知のタイトル
	 * @param contextText 通知のテキスト
	 * @param channel 通知チャンネル
	 */
	public void notifyAt(Context context, int requestCode, Notification notification, long triggerAtMillis, String contentTitle, String contextText, NotificationChannel channel) {
		// The same requestCode keys both the alarm and the posted notification id, so reusing it
		// replaces both.
		setAlarm(context, requestCode, triggerAtMillis, createIntent(context, notification, contentTitle, contextText, channel, requestCode));
	}

	/**
	 * 通知用インテントの生成
	 * @param context
	 * @param notification
	 * @param contentTitle
	 * @param contextText
	 * @return
	 */
	private Intent createIntent(Context context, Notification notification, String contentTitle, String contextText) {
		Intent intent = new Intent(context, getClass());
		intent.putExtra(EXTRA_NOTIFICATION, notification);
		intent.putExtra(EXTRA_CONTENT_TITLE, contentTitle);
		intent.putExtra(EXTRA_CONTENT_TEXT, contextText);
		return intent;
	}

	/**
	 * 通知用インテントの生成
	 * @param context
	 * @param notification 通知に表示するNotification
	 * @param contentTitle 通知のタイトル
	 * @param contextText 通知のテキスト
	 * @param channel 通知チャンネル
	 * @return
	 */
	private Intent createIntent(Context context, Notification notification, String contentTitle, String contextText, NotificationChannel channel, int requestCode) {
		// Builds on the basic extras, then adds the channel and the code that onReceive reads
		// back.
		Intent intent = createIntent(context, notification, contentTitle, contextText);
		intent.putExtra(EXTRA_NOTIFICATION_CHANNEL, channel);
		intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
		return intent;
	}
}

/*
 * Turns a broadcast carrying notification_id, uri and message extras into a posted notification;
 * tapping it opens MainActivity with the same id and uri, and the notification then disappears.
 */
package jp.co.cyberagent.miami.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import java.util.Objects;

import jp.co.cyberagent.miami.MainActivity;
import jp.co.cyberagent.miami.R;

public class LocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// A missing extra comes back null; a null id still works, because Objects.hashCode(null)
		// gives request code 0.
		final String notificationId = intent.getStringExtra("notification_id");
		final String uri = intent.getStringExtra("uri");
		final String message = intent.getStringExtra("message");
		
		Intent activityIntent = new Intent(context, MainActivity.class);
		activityIntent.putExtra("notification_id", notificationId);
		activityIntent.putExtra("uri", uri);
		// FLAG_IMMUTABLE is required when targeting Android 12 or later. FLAG_ONE_SHOT lets the
		// intent be sent only once. PendingIntents match without their extras, so each
		// notification_id gets its own request code.
		PendingIntent contentIntent = PendingIntent.getActivity(
			context,
			Objects.hashCode(notificationId),
	        activityIntent,
	        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
		);

		BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id));
		builder.setContentTitle("PIGG PARTY");
		builder.setContentText(message);
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setTicker(message);
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_ALL);
	    builder.setContentIntent(contentIntent);
	    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    // The notification id is the tag and the numeric id is fixed at 0, so a second broadcast
	    // with the same notification_id replaces the earlier notification instead of adding one.
	    notificationManager.notify(notificationId, 0, builder.build());
	}

}

/*
 * Runs a foreground service that keeps the device and Wi-Fi active during a voice call. start()
 * launches it. onCreate registers the notification channel and takes a partial wake lock and a
 * high-performance Wi-Fi lock. onStartCommand then promotes the service to the foreground with an
 * ongoing notification on that channel. The two lock fields are held from onCreate until
 * onDestroy, which runs after stop(), after removal of the app's task (via stopSelf) or when the
 * system ends the service. The channel exists before startForeground posts the notification
 * because onCreate always runs before the first onStartCommand.
 */
package jp.co.cyberagent.miami;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

public class PartyService extends Service {
    public static final String CHANNEL_ID = "voice_call_channel";
    private static final String CHANNEL_NAME = "Voice Call";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Stays null if the power service was missing or creating the lock threw; it may be set but
     * not held if acquire itself threw, which is why releaseLocks checks isHeld.
     */
    private android.os.PowerManager.WakeLock wakeLock;
    private android.net.wifi.WifiManager.WifiLock wifiLock;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();

        acquireLocks();
    }

    /**
     * May run more than once per service instance; each run rebuilds the notification and calls
     * startForeground with the same ID, which replaces the one already shown.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationCompat.Builder nb =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle("パーティ")
                        .setContentText("観覧中")
                        .setSmallIcon(R.drawable.notification_icon)
                        .setOngoing(true)
                        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);

        Notification notification = nb.build();

        startForeground(NOTIFICATION_ID, notification);
        // If the system kills the process, the service is not recreated until start() is called
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task ends the service, so onDestroy releases the locks instead of
        // leaving them held with no visible app.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Failures here are swallowed so that the lock release below still runs.
        try { stopForeground(true); } catch (Throwable ignored) {}
        releaseLocks();
        super.onDestroy();
    }

    /**
     * Low importance shows the notification without sound; running this on every onCreate does not
     * add a second channel, because the same channel ID is reused.
     */
    private void createNotificationChannel() {
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
        );
        ch.setDescription("音声チャット継続用の前面サービス通知");
        NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    private void acquireLocks() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "miami:voice_wakelock");
                // Not reference-counted, so the single release() in releaseLocks frees it;
                // acquire() with no timeout holds it until then.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        } catch (Throwable ignored) {}

        try {
            // Built the same way as the wake lock: non-reference-counted and held until
            // releaseLocks, with any failure leaving the field null or unheld.
            android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                wifiLock = wm.createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL_HIGH_PERF, "miami:voice_wifilock");
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        } catch (Throwable ignored) {}
    }

    private void releaseLocks() {
        // Each lock has its own try, so a failure on the first still lets the second be released;
        // nulling the fields makes a repeated call do nothing.
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Throwable ignored) {}
        wakeLock = null;

        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Throwable ignored) {}
        wifiLock = null;
    }

    /**
     * startForegroundService requires the service to call startForeground soon after starting,
     * which onStartCommand does on its first run.
     */
    public static void start(Context ctx) {
        Intent it = new Intent(ctx, PartyService.class);
        ctx.startForegroundService(it);
    }

    /**
     * Triggers onDestroy, which removes the notification and frees both locks.
     */
    public static void stop(Context ctx) {
        Intent it = new Intent(ctx, PartyService.class);
        ctx.stopService(it);
    }
}

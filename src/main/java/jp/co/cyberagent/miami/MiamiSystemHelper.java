/*
 * Static helpers that answer device and platform questions for native code: device model, SIM
 * carrier, display density, free storage, advertising and device IDs, installed apps and
 * notification permission. They also start system screens: an email composer with attachments and
 * the app's settings page. Most methods get the current Activity from ClayHelper.getActivity() and
 * work synchronously on the calling thread. getAdvertisingId and requestPostNotifications instead
 * report their result later through the native callbacks declared at the end, so callers must wait
 * for those callbacks rather than use a return value.
 */
package jp.co.cyberagent.miami;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.clay.ClaySystem;
import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;
import jp.co.cyberagent.miami.provider.CacheContentProvider;

public class MiamiSystemHelper
{
    private static final MiamiLogger log = LoggerFactory.getGeneral(MiamiSystemHelper.class);

    public static String getDeviceName()
    {
        return Build.MODEL;
    }

    /**
     * Returns the SIM operator name only when the SIM state is READY. Otherwise it returns a
     * readable text with the numeric state, so callers always get a non-null string even with no
     * SIM.
     */
    public static String getCarrierName() {
        Activity activity = ClayHelper.getActivity();
        TelephonyManager manager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName;
        int state = manager.getSimState();
        if (state == TelephonyManager.SIM_STATE_READY) {
            carrierName = manager.getSimOperatorName();
        } else {
            carrierName = "Cannot collect, state: " + String.valueOf(state);
        }
        return carrierName;
    }

    public static String getCachePath() {
        return CacheContentProvider.getContentDirectory(ClayHelper.getActivity());
    }

    /**
     * Returns the display's densityDpi bucket as a float, for example 480.0 on a device reporting
     * 480 dpi.
     */
    public static float getDipDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        Activity activity = ClayHelper.getActivity();
        activity.getWindowManager()
            .getDefaultDisplay()
            .getMetrics(metrics);
        return (float)metrics.densityDpi;
    }

    /**
     * Returns the physical horizontal pixels per inch (xdpi) from the same metrics, which can
     * differ from the densityDpi value returned above.
     */
    public static float getPxDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        Activity activity = ClayHelper.getActivity();
        activity.getWindowManager()
            .getDefaultDisplay()
            .getMetrics(metrics);
        return (float)metrics.xdpi;
    }

    /**
     * attachedFilePaths に添付し、to に入れる
     * To の Default Appに誘導する
     *
     * @param to               受信者のメールアドレス(配列に対応する "to@mail.example,two@mail.example"?)
     * @param attachedFilePath 添付したいファイルの絶対パス(配列に対応する複数形の場合2つ以上ほしい)
     *
     */
    public static boolean openEmail(String to, String attachedFilePath[])
    {
        // With no attachments the whole string goes to ClaySystem.openUri, so `to` need not be a
        // mailto URI in that case.
        if (attachedFilePath == null || attachedFilePath.length == 0) {
            return ClaySystem.openUri(to);//ファイルなしなら通常メール
        }
        if (!MailTo.isMailTo(to)) {//mailUrlが正しくなければ
            return false;
        }
        MailTo mailProps = MailTo.parse(to);
        final String subject = mailProps.getSubject();//件名
        final String contents = mailProps.getBody();//本文の内容
        final String m_to = mailProps.getTo();//宛先
        final String Cc = mailProps.getCc();//Cc

        // Each mail field is set only when the mailto URI carries it. The To and Cc addresses are
        // sent as one-element arrays.
        Intent intent = new Intent();//emailアプリを起動
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (contents != null) {
            intent.putExtra(Intent.EXTRA_TEXT, contents);
        }
        if (m_to != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {m_to});
        }
        if (Cc != null) {
            intent.putExtra(Intent.EXTRA_CC, new String[] {Cc});
        }
        // One path uses ACTION_SEND with a single EXTRA_STREAM. Two or more use
        // ACTION_SEND_MULTIPLE with a list, because ACTION_SEND carries only one stream.
        if (attachedFilePath.length == 1) {
            log.debug("action send >>");
            // Each file is exposed through CacheContentProvider's URI instead of a file path, and
            // the read-grant flag lets the receiving mail app open it.
            Uri contentUri = Uri.parse(CacheContentProvider.getUriString(new File(attachedFilePath[0])));
            log.debug(contentUri.toString());
            intent.setAction(Intent.ACTION_SEND)
                .setType("message/rfc822")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)//ファイルアタッチに必要
                .putExtra(Intent.EXTRA_STREAM, contentUri);
        }
        else {
            log.debug("action send multiple >>");
            ArrayList<Uri> uris = new ArrayList<Uri>();
            Uri contentUri;
            for (String path : attachedFilePath) {
                contentUri = Uri.parse(CacheContentProvider.getUriString(new File(path)));
                log.debug(contentUri.toString());
                uris.add(contentUri);
            }
            intent.setAction(Intent.ACTION_SEND_MULTIPLE)
                .setType("message/rfc822")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)//ファイルアタッチに必要
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // Any failure to start the activity, such as no app handling the intent, is reported as
        // false instead of being thrown to the caller.
        try {
            ClayHelper.getActivity().startActivity(intent);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the system app-details page for this package, where the user can change permissions.
     * This is useful after a permission was denied.
     */
    public static void openSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + ClayHelper.getActivity().getPackageName()));
        ClayHelper.getActivity().startActivity(intent);
    }

    /**
     * On Android 10 and later it asks StorageManager how many bytes the app could allocate on the
     * primary volume. A volume with no UUID string maps to UUID_DEFAULT. An IOException there
     * yields 0. Older versions return the raw free space of the external storage directory.
     */
    public static long getAvailableBytes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StorageManager storageManager = (StorageManager)ClayHelper.getActivity().getSystemService(Context.STORAGE_SERVICE);
            StorageVolume storageVolume = storageManager.getPrimaryStorageVolume();
            try {
                return storageManager.getAllocatableBytes(
                    storageVolume.getUuid() == null ? StorageManager.UUID_DEFAULT : UUID.fromString(storageVolume.getUuid()));
            } catch (IOException e) {
                log.error(e.getMessage());
                return 0;
            }
        } else {
            return Environment.getExternalStorageDirectory().getFreeSpace();
        }
    }

    public static int getAvailableMBytes() {
        // Truncates to whole mebibytes: 3,221,225,472 bytes / 1,048,576 = 3072.
        return (int)(getAvailableBytes() / (1024 * 1024));
    }

    /**
     * Returns true only when the advertising info loads and Limit Ad Tracking is off. Any
     * exception while loading counts as not enabled.
     */
    public static boolean isAdvertisingTrackingEnabled() {
        boolean isLimit;
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ClayHelper.getActivity());
            isLimit = adInfo.isLimitAdTrackingEnabled();
        } catch(Exception e) {
            return false;
        }
        return !isLimit;
    }

    /**
     * Runs the blocking advertising-ID lookup on an AsyncTask and returns nothing directly. The
     * result reaches native code through onGetAdvertisingId, on the thread
     * MiamiHelper.runOnGLThread runs it on.
     */
    public static void getAdvertisingId() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Stays null when Limit Ad Tracking is on or one of the three listed exceptions
                // occurs, so the native callback receives null in those cases.
                String advertisingId = null;
                try {
                    AdvertisingIdClient.Info advertisingIdInfo =
                        AdvertisingIdClient.getAdvertisingIdInfo(ClayHelper.getActivity());
                    if (advertisingIdInfo.isLimitAdTrackingEnabled()) {
                        return null; // Do not return advertisingId when Limit Ad Tracking is enabled.
                    }
                    advertisingId = advertisingIdInfo.getId();
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    // Fail to load.
                }
                return advertisingId;
            }

            @Override
            protected void onPostExecute(final String advertisingId) {
                MiamiHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        onGetAdvertisingId(advertisingId);
                    }
                });
            }
        }.execute();
    }

    /**
     * Checks whether the package has a launch intent, not whether it is installed. An installed
     * package with no launcher activity also returns false.
     */
    public static boolean isInstalledApp(String packageName) {
        MainActivity activity = (MainActivity)ClayHelper.getActivity();
        PackageManager packageManager = activity.getContext().getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Window flags are changed inside runOnUiThread so the change runs on the Activity's UI thread
     * whatever thread calls this. Passing true clears FLAG_KEEP_SCREEN_ON, so the screen may sleep
     * again. Passing false sets it.
     */
    public static void enableAutoSleep(final boolean enable) {
        final Activity activity = ClayHelper.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    /**
     * Reads the DRM device-unique ID for the scheme in WIDEVINE_UUID and returns it as single-line
     * Base64. If the scheme is unsupported it logs the error and returns the empty string.
     */
    public static String getWidevineID()
    {
        UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
        String wideVineUuidStr = "";
        try {
            MediaDrm wvDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] wideVineUuidBytes  = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            wideVineUuidStr = Base64.encodeToString(wideVineUuidBytes,Base64.NO_WRAP);
            wvDrm.release();
        } catch (UnsupportedSchemeException e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }
        return wideVineUuidStr;
    }

    public static String getAndroidID()
    {
        Activity activity = ClayHelper.getActivity();
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reflects the user's notification setting for this app as reported by
     * NotificationManagerCompat. On Android 13 and later this includes the POST_NOTIFICATIONS
     * grant.
     */
    public static boolean isNotificationAuthorized() {
        MainActivity activity = (MainActivity)ClayHelper.getActivity();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity.getContext());
        return notificationManager.areNotificationsEnabled();
    }

    // 権限をリクエストして結果を返す(Androidのみ)
    public static void requestPostNotifications() {
        // 32以下なら許可 or 拒否の判断不可なので true を渡す
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // On these versions the result callback runs synchronously, before this method
            // returns, on the caller's thread.
            onResultRequestPostNotifications(true);
            return;
        }
        // 既に許可されていれば true を渡す
        final Activity activity = ClayHelper.getActivity();
        // An existing grant also answers immediately without showing a dialog. Only the remaining
        // case goes through Dexter and answers asynchronously.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            onResultRequestPostNotifications(true);
            return;
        }
        // 拒否されている場合はリクエストダイアログを出して結果を返す
        Dexter.withActivity(activity)
            .withPermission(Manifest.permission.POST_NOTIFICATIONS)
            .withListener(new BasePermissionListener() {
                @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                    onResultRequestPostNotifications(true);
                }
                @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                    onResultRequestPostNotifications(false);
                }
            })
            .check();
    }

    /**
     * Implemented in native code. These are the only channels through which the two asynchronous
     * helpers above deliver their results.
     */
    private static native void onGetAdvertisingId(String advertisingId);
    private static native void onResultRequestPostNotifications(boolean isGranted);
}

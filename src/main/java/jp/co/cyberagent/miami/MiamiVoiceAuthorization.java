/*
 * Checks and requests the RECORD_AUDIO and BLUETOOTH_CONNECT runtime permissions for the current
 * Activity. The microphone methods answer synchronously or leave the request result to the
 * Activity. The Bluetooth request always reports back through the native
 * onResultRequestBluetoothConnect.
 */
package jp.co.cyberagent.miami;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;

import jp.co.cyberagent.clay.ClayHelper;

public class MiamiVoiceAuthorization
{
    /**
     * 権限の状態を取得
     *
     * @return 権限状態
     */
    public static boolean isPermission() {
        Activity activity = ClayHelper.getActivity();
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 過去に権限をチェックしたことのある状態を取得
     */
    public static boolean isShouldShowRequestPermissionRationale() {
        // Android returns true here after an earlier denial when the user did not choose not to be
        // asked again. It returns false before any request and after a permanent denial.
        Activity activity = ClayHelper.getActivity();
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO);
    }
	
    /**
     * 権限をリクエスト
     */
    public static void requestAccess() {
        Activity activity = ClayHelper.getActivity();
        // Request code 1 identifies this request when the system hands the user's answer back to
        // the Activity's permission-result handling. This method itself reports nothing.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
    }

    // 権限をリクエストして結果を返す(Androidのみ)
    public static void requestBluetoothConnect() {
        // 30以下なら許可 or 拒否の判断不可なので true を渡す
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S). Older versions
            // get true synchronously.
            onResultRequestBluetoothConnect(true);
            return;
        }
        // 既に許可されていれば true を渡す
        final Activity activity = ClayHelper.getActivity();
        // An existing grant answers synchronously. Otherwise Dexter shows the system dialog, and
        // the callback fires later with the user's choice.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            onResultRequestBluetoothConnect(true);
            return;
        }
        // 拒否されている場合はリクエストダイアログを出して結果を返す
        Dexter.withActivity(activity)
            .withPermission(Manifest.permission.BLUETOOTH_CONNECT)
            .withListener(new BasePermissionListener() {
                @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                    onResultRequestBluetoothConnect(true);
                }
                @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                    onResultRequestBluetoothConnect(false);
                }
            })
            .check();
    }

    private static native void onResultRequestBluetoothConnect(boolean isGranted);
}

/*
 * Keeps at most one process-wide listener registered with the telephony service for signal
 * strength changes. It forwards each reported value unchanged to native code. register subscribes
 * only when no instance exists, so repeated calls do not add listeners.
 */
package jp.co.cyberagent.clay;

import android.app.Activity;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class SignalStrengthListener extends PhoneStateListener {

    private static SignalStrengthListener instance;

    // 初期化
    public static void register(Activity activity) {

        if(instance == null){
            instance = new SignalStrengthListener();
            TelephonyManager telephonyManager =
                    (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(instance, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
        }

    }

    // 解除
    public static void unregister(Activity activity) {

        if( instance != null ) {
            TelephonyManager telephonyManager =
                    (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(instance, PhoneStateListener.LISTEN_NONE);

            // Clearing the instance lets a later register create and subscribe a new listener.
            instance = null;
        }

    }

    @Override
    public void onSignalStrengthChanged(int asu) {

        onChange(asu);

    }

    private native void onChange(int level);

}

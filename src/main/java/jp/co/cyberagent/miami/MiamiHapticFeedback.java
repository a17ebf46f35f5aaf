/*
 * Plays haptic feedback on the decor view of the activity ClayHelper holds. A light touch uses
 * CONTEXT_CLICK on Android 11 and later; on older versions it uses CLOCK_TICK, throttled to one
 * tick per 200 ms.
 */
package jp.co.cyberagent.miami;

import android.os.Build;
import android.view.HapticFeedbackConstants;

import jp.co.cyberagent.clay.ClayHelper;

public class MiamiHapticFeedback {

    /**
     * Wall-clock milliseconds of the last older-version tick; starting at 0 lets the first call
     * fire. For example, calls at 1000 and 1150 ms give one tick, and a call at 1200 fires again.
     */
    private static long lastVibrationTime = 0L;

    /** LongPress */
    private static void performLongPress(){
        ClayHelper.getActivity().getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    /** LightTouch */
    private static void performLightTouch(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // OSバージョン[Android 11(api 30)]以上
            ClayHelper.getActivity().getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
        } else {
            // OSバージョン[Android 11(api 30)]未満
            long currentTime = System.currentTimeMillis();
            // 前回の処理から200ミリ秒以上たっていれば実行
            if ( currentTime - lastVibrationTime >= 200 ) {
                ClayHelper.getActivity().getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                lastVibrationTime = currentTime;
            }
        }
    }

}

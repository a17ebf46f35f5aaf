/*
 * Vibrates the device in a fixed on/off rhythm a given number of times, or stops it, using the
 * current Activity's Vibrator service.
 */
package jp.co.cyberagent.miami;

import android.app.Activity;
import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

import jp.co.cyberagent.clay.ClayHelper;

public class MiamiVibrate
{
    public static void start(int repeatCount)
    {
        Activity activity = ClayHelper.getActivity();
        Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);

        long pauseInterval = 100;
        long vibrationInterval = 600;
        // The pattern alternates off and on durations starting with a delay: index 0 is a 0 ms
        // delay, odd indices vibrate 600 ms and even indices pause 100 ms. For repeatCount 3 it
        // builds [0,600,100,600,100,600], three buzzes. The -1 repeat index plays it once.
        long[] pattern = new long[repeatCount * 2];
        for (int idx = 0; idx < pattern.length; ++idx) {
            if (idx == 0) {
                pattern[idx] = 0;
            } else if (idx % 2 == 0) {
                pattern[idx] = pauseInterval;
            } else {
                pattern[idx] = vibrationInterval;
            }
        }
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
    }

    public static void stop()
    {
        Activity activity = ClayHelper.getActivity();
        Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }
}

/*
 * Counts activity start/stop and resume/pause callbacks in static counters: the app counts as
 * visible while starts outnumber stops and as foreground while resumes outnumber pauses. The
 * counters are static, so registering two instances counts every callback twice.
 */
package jp.co.cyberagent.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;

    LifecycleHandler() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        LifecycleHandler.resetForegroundCounter();
        ++resumed;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LifecycleHandler.resetForegroundCounter();
        ++paused;
    }

    // Shift both counters down before one of them overflows, keeping their difference
    private static void resetForegroundCounter() {
        if (resumed == Integer.MAX_VALUE || paused == Integer.MAX_VALUE) {
            // Example: resumed at MAX_VALUE and paused at MAX_VALUE-1 become 0 and -1, keeping
            // their difference of 1 so isApplicationInForeground gives the same answer.
            resumed = -(Integer.MAX_VALUE - resumed);
            paused = -(Integer.MAX_VALUE - paused);
        }
    }
    
    @Override
    public void onActivityStarted(Activity activity) {
        LifecycleHandler.resetVisibleCounter();
        ++started;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        LifecycleHandler.resetVisibleCounter();
        ++stopped;
    }

    private static void resetVisibleCounter() {
        if (started == Integer.MAX_VALUE || stopped == Integer.MAX_VALUE) {
            started = -(Integer.MAX_VALUE - started);
            stopped = -(Integer.MAX_VALUE - stopped);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public static boolean isApplicationVisible() {
        // Correct only if the handler was registered before the first activity started; earlier
        // starts are never counted.
        return started > stopped;
    }

    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }
}

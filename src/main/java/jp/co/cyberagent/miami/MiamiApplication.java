/*
 * Turns the system's memory-pressure callbacks into a native memory warning that runs on the GL
 * thread.
 */
package jp.co.cyberagent.miami;

import android.app.Application;

public class MiamiApplication extends Application {

    @Override
    public void onCreate() {
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Only these four levels raise the warning; other levels, such as UI_HIDDEN or BACKGROUND,
        // do nothing here.
        switch (level) {
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_COMPLETE:
                // runOnGLThread drops the task when ClayHelper holds no activity.
                MiamiHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        MiamiApplication.onReceiveMemoryWarning();
                    }
                });
                break;
        }
    }

    private static native void onReceiveMemoryWarning();
}

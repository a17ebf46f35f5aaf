/*
 * Stand-in for the cocos2d-x engine's helper (org.cocos2dx.lib): keeps the game's activity and runs
 * what is posted to the GL thread, in order, on one thread of its own (there is no renderer).
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

public class Cocos2dxHelper {
    private static Activity sActivity = null;
    private static Handler sGLHandler = null;

    static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    /**
     * Starts one thread on first use and keeps it; in cocos2d-x this call goes to the activity's
     * GL view instead.
     */
    public static synchronized void runOnGLThread(Runnable runnable) {
        if (sGLHandler == null) {
            HandlerThread glThread = new HandlerThread("GLThread");
            glThread.start();
            sGLHandler = new Handler(glThread.getLooper());
        }
        sGLHandler.post(runnable);
    }
}

/*
 * Relays a frame-rendered signal from static code to one registered listener. setListener replaces
 * any earlier listener, removeListener clears it, and captureFrame calls onSceneRendered only
 * while one is set.
 */
package jp.co.cyberagent.miami.cocos;

public class NotifierForAndroidScreenRecorder {

    private static Listener mListener;

    private NotifierForAndroidScreenRecorder(){ }

    public static void setListener(Listener listener) {
        NotifierForAndroidScreenRecorder.mListener = listener;
    }

    public static void removeListener() {
        NotifierForAndroidScreenRecorder.mListener = null;
    }

    public static void captureFrame() {
        // Reading the field once means a removeListener between the check and the call cannot
        // cause a NullPointerException.
        Listener listener = mListener;
        if (listener != null) {
            listener.onSceneRendered();
        }
    }

    public interface Listener {
        public void onSceneRendered();
    }

}

/*
 * Callbacks with no arguments, one for each Activity lifecycle stage from create to destroy, that
 * a listener implements to follow the activity.
 */
package jp.co.cyberagent.miami;

/**
 * Activity lifecycle callbacks that MiamiLifeCycleHandler hands on from MainActivity.
 */
public interface LifeCycleListener {
    void onCreate();
    void onStart();
    void onRestart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
}

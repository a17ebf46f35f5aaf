/*
 * Runnable that hands the id it was built with to a native method when run, such as
 * DekaAuthentication.init's callback.
 */
package jp.co.cyberagent.deka_sdk.deka_sdk_ffi;

/**
 * DEKA SDK 初期化完了コールバック
 */
public class DekaNativeInitCallback implements Runnable {

    private int callbackId;

    public DekaNativeInitCallback(int id) {
        this.callbackId = id;
    }

    @Override
    public void run() {
        call(this.callbackId);
    }

    private native void call(int id);
}

/*
 * Passes a logout outcome to a native method keyed by the constructor's id, using a null exception
 * for success and the SolvoriaException for failure.
 */
package jp.co.cyberagent.deka_sdk.deka_sdk_ffi;

import com.solvoria.android.sdk.common.exception.SolvoriaException;

/**
 * DEKA メディアSDK 認証結果通知用リスナ
 */
public class DekaNativeLogoutCallback implements DekaLogoutCallback {

    private int callbackId;

    public DekaNativeLogoutCallback(int id) {
        this.callbackId = id;
    }

    @Override
    public void onSuccess(Void result) {
        // The Void result carries nothing, so only the id goes across.
        call(this.callbackId, null);
    }

    @Override
    public void onFailure(SolvoriaException exception) {
        call(this.callbackId, exception);
    }

    private native void call(int id, SolvoriaException exception);
}

/*
 * Passes a login outcome to a native method keyed by the id given at construction: success sends a
 * null exception, failure sends the SolvoriaException, so null marks success.
 */
package jp.co.cyberagent.deka_sdk.deka_sdk_ffi;

import com.solvoria.android.sdk.common.dto.Result;
import com.solvoria.android.sdk.common.exception.SolvoriaException;

/**
 * DEKA メディアSDK 認証結果通知用リスナ
 *
 */
public class DekaNativeLoginCallback implements DekaLoginCallback {

    private int callbackId;

    public DekaNativeLoginCallback(int id) {
        this.callbackId = id;
    }

    @Override
    public void onSuccess(Result result) {
        // The Result itself is not passed on; only the id and a null exception reach native code.
        call(this.callbackId, null);
    }

    @Override
    public void onFailure(SolvoriaException exception) {
        call(this.callbackId, exception);
    }

    private native void call(int id, SolvoriaException exception);
}

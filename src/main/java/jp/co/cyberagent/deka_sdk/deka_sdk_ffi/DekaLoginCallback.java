package jp.co.cyberagent.deka_sdk.deka_sdk_ffi;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.dto.Result;

/**
 * DEKA メディアSDK 認証結果通知用リスナ (Result:ログイン成功) <br>
 * {@link DekaLogoutCallback} と共通化
 *
 */
public interface DekaLoginCallback extends Solvoria.Callback<Result> {
}

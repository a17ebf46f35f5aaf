package jp.co.cyberagent.deka_sdk.deka_sdk_ffi;

import com.solvoria.android.sdk.common.Solvoria;

/**
 * DEKA メディアSDK 認証結果通知用リスナ (Void:ログアウト成功) <br>
 * {@link DekaLoginCallback} と共通化
 *
 */
public interface DekaLogoutCallback extends Solvoria.Callback<Void> {
}

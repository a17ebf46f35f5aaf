/*
 * Supplies the logged-in user id; implementations may return null.
 */
package jp.co.cyberagent.base.plugin;

import androidx.annotation.Nullable;

public interface DekaAuthInterface {
	/**
	 * ログイン中のユーザーID
	 */
	@Nullable String getLoginUserId();
}

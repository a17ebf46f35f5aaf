/*
 * Supplies the logged-in Ameba id; implementations may return null.
 */
package jp.co.cyberagent.base.plugin;

import androidx.annotation.Nullable;

public interface AmebaAuthInterface {
	@Nullable String getLoginAmebaId();
}

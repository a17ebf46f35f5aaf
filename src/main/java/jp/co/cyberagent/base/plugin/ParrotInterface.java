/*
 * Supplies the app id and device id for Parrot; either may be null.
 */
package jp.co.cyberagent.base.plugin;

import androidx.annotation.Nullable;

public interface ParrotInterface {
	/**
	 * Parrot用のアプリID
	 */
	@Nullable String getAppId();

	/**
	 * Parrot用のデバイスID
	 */
	@Nullable String getDeviceId();
}

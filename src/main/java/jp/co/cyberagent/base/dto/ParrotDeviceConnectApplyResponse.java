/*
 * Adds a migration key to the inherited user token part of the response.
 */
package jp.co.cyberagent.base.dto;

/**
 * Response of device.connect.setting: {"user":{"token"},"migration":{"key"}}.
 */
public class ParrotDeviceConnectApplyResponse extends ParrotUserTokenValidatable {
	public final Migration migration = new Migration();

	public static class Migration {
		public String key;
	}
}

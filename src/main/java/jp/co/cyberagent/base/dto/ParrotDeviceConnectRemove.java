/*
 * Sends the user token and a migration key, both in pre-built final parts.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of device.connect.remove: {"user":{"token"},"migration":{"key"}}.
 */
public class ParrotDeviceConnectRemove extends Loggable {
	public final ParrotUserToken user = new ParrotUserToken();
	public final Migration migration = new Migration();

	public static class Migration {
		public String key;
	}
}

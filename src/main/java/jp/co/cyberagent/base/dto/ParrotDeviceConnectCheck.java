/*
 * migration, unlike user, is not final, which is what lets a caller null it out of the request.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of device.connect.check: {"user":{"token"},"migration":{"key"}}; a null migration is left out.
 */
public class ParrotDeviceConnectCheck extends Loggable {
	public final ParrotUserToken user = new ParrotUserToken();
	public Migration migration = new Migration();

	public static class Migration {
		public String key;
	}
}

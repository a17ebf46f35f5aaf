/*
 * Same shape as the add response: one migration key in a pre-built part.
 */
package jp.co.cyberagent.base.dto;

/**
 * Response of device.connect.create: {"migration":{"key"}}.
 */
public class ParrotDeviceConnectCreateResponse extends Loggable {
	public final Migration migration = new Migration();

	public static class Migration {
		public String key;
	}
}

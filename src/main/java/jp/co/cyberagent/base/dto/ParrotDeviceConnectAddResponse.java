/*
 * Gives back a migration key, read through the pre-built migration part.
 */
package jp.co.cyberagent.base.dto;

/**
 * Response of device.connect.add: {"migration":{"key"}}.
 */
public class ParrotDeviceConnectAddResponse extends Loggable {
	public final Migration migration = new Migration();

	public static class Migration {
		public String key;
	}
}

/*
 * Sends a migration key with no user token; log is null until assigned.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of device.connect.switch: {"log","migration":{"key"}}.
 */
public class ParrotDeviceConnectSwitch extends Loggable {
	public ParrotLog log;
	public final Migration migration = new Migration();

	public static class Migration {
		public String key;
	}
}

/*
 * Sends id and pass in a pre-built migration; log is null until assigned.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of device.connect.setting: {"log","migration":{"id","pass"}}.
 */
public class ParrotDeviceConnectApply extends Loggable {
	public ParrotLog log;
	public final Migration migration = new Migration();

	public static class Migration {
		public String id;
		public String pass;
	}
}

/*
 * Pre-built user and migration: the caller fills the token plus the id and pass.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of device.connect.create: {"user":{"token"},"migration":{"id","pass"}}.
 */
public class ParrotDeviceConnectCreate extends Loggable {
	public final ParrotUserToken user = new ParrotUserToken();
	public final Migration migration = new Migration();

	public static class Migration {
		public String id;
		public String pass;
	}
}

/*
 * Nested parts are final and pre-built, so the caller sets model name and OS version and name in
 * place; Device is reused by ParrotDeviceUpdate.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of device.register: {"log","device":{"model":{"name"},"os":{"version","name"}}}.
 */
public class ParrotDeviceRegister extends Loggable {
	public ParrotLog log;
	public final Device device = new Device();

	public static class Device {
		public final Model model = new Model();
		public final Os os = new Os();
	}

	public static class Model {
		public String name;
	}

	public static class Os {
		public String version;
		public String name;
	}
}

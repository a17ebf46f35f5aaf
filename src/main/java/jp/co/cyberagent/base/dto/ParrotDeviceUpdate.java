/*
 * Reuses ParrotDeviceRegister.Device for the device part, so both requests share the same device
 * JSON shape.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of device.update: {"user":{"token"},"device":{"model":{"name"},"os":{"version","name"}}}.
 */
public class ParrotDeviceUpdate extends Loggable {
	public final ParrotUserToken user = new ParrotUserToken();
	public final ParrotDeviceRegister.Device device = new ParrotDeviceRegister.Device();
}

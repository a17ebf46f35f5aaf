/*
 * Valid only when device is present and itself valid, so a missing device fails the check instead
 * of throwing.
 */
package jp.co.cyberagent.base.dto;

/**
 * Response of device.register: {"device":{"id","token"}}.
 */
public class ParrotRegisterResponse extends Loggable implements Validatable {
	public ParrotDevice device;

	@Override
	public boolean isValid() {
		return device != null && device.isValid();
	}
}

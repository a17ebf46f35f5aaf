/*
 * Only user is sent; its token is set by the caller.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of device.connect.add: {"user":{"token"}}.
 */
public class ParrotDeviceConnectAdd extends Loggable {
	public final ParrotUserToken user = new ParrotUserToken();
}

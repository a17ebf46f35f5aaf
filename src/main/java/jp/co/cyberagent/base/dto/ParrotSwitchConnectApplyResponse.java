package jp.co.cyberagent.base.dto;

/**
 * Response of device.connect.switch: {"user":{"token"}}.
 */
public class ParrotSwitchConnectApplyResponse extends ParrotUserTokenValidatable {
}

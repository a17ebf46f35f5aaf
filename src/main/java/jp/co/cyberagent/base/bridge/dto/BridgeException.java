/*
 * Public fields only, so their names are the JSON keys.
 */
package jp.co.cyberagent.base.bridge.dto;

/**
 * An error as native code receives it: {"domain","code","message"}.
 */
public class BridgeException {
    public String domain;
    public int code;
    public String message;
}

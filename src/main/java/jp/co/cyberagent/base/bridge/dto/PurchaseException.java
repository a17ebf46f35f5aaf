/*
 * Adds purchaseData to the inherited domain, code and message fields.
 */
package jp.co.cyberagent.base.bridge.dto;

/**
 * A purchase error with the Play receipt: {"domain","code","message","purchaseData"}.
 */
public class PurchaseException extends BridgeException {
    public String purchaseData;
}

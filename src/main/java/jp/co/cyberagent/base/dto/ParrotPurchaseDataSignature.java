/*
 * Two flat string fields, with no validation or nested parts.
 */
package jp.co.cyberagent.base.dto;

/**
 * A game purchase handed to native code: {"purchaseData","signature"}.
 */
public class ParrotPurchaseDataSignature extends Loggable {
	public String purchaseData;
	public String signature;
}

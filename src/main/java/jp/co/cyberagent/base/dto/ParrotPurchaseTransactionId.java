/*
 * Holds one tid, the same field name the charge request's purchase part carries.
 */
package jp.co.cyberagent.base.dto;

/**
 * Response of purchase.googlePlay.register: {"tid"}.
 */
public class ParrotPurchaseTransactionId extends Loggable {
	public String tid;
}

/*
 * All four amounts are int, so an amount that is never set reads as 0.
 */
package jp.co.cyberagent.base.dto;

/**
 * One product of play.products.list: {"paidAmount","earnedAmount","additionalAmount","priceJPY"}.
 */
public class ParrotPurchaseProduct extends Loggable {
	public int paidAmount;
	public int earnedAmount;
	public int additionalAmount;
	public int priceJPY;
}

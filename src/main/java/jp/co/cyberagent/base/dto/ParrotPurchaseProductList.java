/*
 * Sends only the user token; the answer maps product ids to products.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of play.products.list: {"user":{"token"}}.
 */
public class ParrotPurchaseProductList extends Loggable {
	public final ParrotUserToken user = new ParrotUserToken();
}

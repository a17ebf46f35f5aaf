/*
 * Both parts are pre-built: the caller sets user.token, the productId to buy and a description;
 * the reply carries a tid.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of purchase.googlePlay.register: {"user":{"token"},"purchase":{"productId","description"}}.
 */
public class ParrotPurchaseRegister extends Loggable {
	public final ParrotUserToken user = new ParrotUserToken();
	public final Purchase purchase = new Purchase();

	public static class Purchase {
		public String productId;
		public String description;
	}
}

/*
 * Unlike most requests, log is pre-built here too, so every part is non-null and the caller fills
 * user.token, the purchase fields and log.common.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of purchase.googlePlay.charge: {"user":{"token"},"purchase":{"purchaseData","signature","tid"},"log"}.
 */
public class ParrotPurchaseCharge extends Loggable {
	public final ParrotUserToken user = new ParrotUserToken();
	public final Purchase purchase = new Purchase();
	public final ParrotLog log = new ParrotLog();

	public static class Purchase {
		public String purchaseData;
		public String signature;
		public String tid;
	}
}

package jp.co.cyberagent.base.dto;

/**
 * Response of purchase.googlePlay.get (not called).
 */
public class ParrotPurchaseGetResponse extends Loggable {
}

package jp.co.cyberagent.base.dto;

/**
 * Request data of purchase.googlePlay.get (not called).
 */
public class ParrotPurchaseGet extends Loggable {
}

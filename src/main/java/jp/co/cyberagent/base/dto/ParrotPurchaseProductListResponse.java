package jp.co.cyberagent.base.dto;

/**
 * Response of play.products.list: an object keyed by product id.
 */
public class ParrotPurchaseProductListResponse extends java.util.HashMap<String, ParrotPurchaseProduct> {
}

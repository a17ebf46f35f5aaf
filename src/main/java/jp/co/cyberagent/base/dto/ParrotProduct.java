/*
 * Immutable product record that joins the amounts from a ParrotPurchaseProduct with the store's
 * SkuDetails for one SKU. Both price and priceJPY are copied from product.priceJPY, while
 * priceString, title, description and itemType come from details.
 */
package jp.co.cyberagent.base.dto;

import jp.co.cyberagent.base.parrot.util.SkuDetails;

public final class ParrotProduct extends Loggable {
	public final String productId;
	public final int paidAmount;
	public final int additionalAmount;
	public final int priceJPY;
	public final int price;
	public final String priceString;
	public final String title;
	public final String description;
	public final int earnedAmount;
	public final String itemType;

	
	public ParrotProduct(String sku, ParrotPurchaseProduct product, SkuDetails details) {
		this.productId = sku;
		this.paidAmount = product.paidAmount;
		this.earnedAmount = product.earnedAmount;
		this.additionalAmount = product.additionalAmount;
		this.price = product.priceJPY;
		this.priceJPY = product.priceJPY;
		this.priceString = details.getPrice();
		this.title = details.getTitle();
		this.description = details.getDescription();
		this.itemType = details.getType();
	}
}

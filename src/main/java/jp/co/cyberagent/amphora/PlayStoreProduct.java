/*
 * Turns one Play Billing ProductDetails into a flat record of id, name, description, formatted
 * price and currency code that Gson can serialize for the native side.
 */
package jp.co.cyberagent.amphora;

import com.android.billingclient.api.ProductDetails;

public class PlayStoreProduct {
    private final String productId;
    private final String name;
    private final String description;
    private final String formattedPrice;
    private final String priceCurrencyCode;

    public PlayStoreProduct(ProductDetails detail)
    {
        this.productId = detail.getProductId();
        this.name = detail.getName();
        this.description = detail.getDescription();
        String productType = detail.getProductType();

        // Only one-time (inapp) products get a price; every other type keeps empty strings, which
        // makes isValid return false.
        if(productType.equals("inapp")) {
            this.formattedPrice = detail.getOneTimePurchaseOfferDetails().getFormattedPrice();
            this.priceCurrencyCode = detail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
        }else if(productType.equals("subs")){
            //TODO: サブスク対応のため対応が必要
            this.formattedPrice = "";
            this.priceCurrencyCode = "";
        }else{
            this.formattedPrice = "";
            this.priceCurrencyCode = "";
        }
    }

    /**
     * StoreClient drops products that fail this check before it serializes the product list.
     */
    public boolean isValid(){
        return this.formattedPrice.isEmpty() == false;
    }
}

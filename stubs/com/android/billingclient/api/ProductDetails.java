/*
 * Stand-in for Google Play Billing Library (ProductDetails), which comes from Google's Maven repository only.
 * Written from this app's callers. See BillingStandIn for the store it answers from.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {
    private final String mProductId;
    private final String mName;
    private final String mDescription;
    private final String mProductType;
    private final OneTimePurchaseOfferDetails mOneTimeOffer;

    ProductDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mProductId = o.getString("productId");
        mName = o.optString("name");
        mDescription = o.optString("description");
        mProductType = o.optString("type");
        // price_amount_micros from the catalogue JSON is never read here, while the library's
        // one-time offer also gives the price in micros.
        mOneTimeOffer = BillingClient.ProductType.INAPP.equals(mProductType)
                ? new OneTimePurchaseOfferDetails(o.optString("price"), o.optString("price_currency_code"))
                : null;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getProductType() {
        return mProductType;
    }

    /** Null for a product that is not a one-time purchase. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return mOneTimeOffer;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String mFormattedPrice;
        private final String mPriceCurrencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, String priceCurrencyCode) {
            mFormattedPrice = formattedPrice;
            mPriceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return mFormattedPrice;
        }

        public String getPriceCurrencyCode() {
            return mPriceCurrencyCode;
        }
    }
}

/*
 * Snapshots a billing purchase, plus the product's itemType, into final fields; toBillingPurchase
 * rebuilds a billing purchase from originalJson and signature alone, so the other fields take no
 * part in the rebuild.
 */
package jp.co.cyberagent.base.parrot.util;

import jp.co.cyberagent.base.dto.ParrotProduct;

import org.json.JSONException;

/**
 * A Google Play purchase of a Parrot product, in a form that goes to JSON and back: the Play
 * receipt (originalJson) and its signature rebuild the billing library's purchase.
 */
public class Purchase {
    private final String itemType;
    private final String orderId;
    private final String packageName;
    private final String productId;
    private final long purchaseTime;
    private final int purchaseState;
    private final String purchaseToken;
    private final String originalJson;
    private final String signature;

    public Purchase(com.android.billingclient.api.Purchase purchase, ParrotProduct product) {
        // A null product is allowed and leaves itemType null.
        itemType = product != null ? product.itemType : null;
        orderId = purchase.getOrderId();
        packageName = purchase.getPackageName();
        // Keeps the first sku only; an empty list gives null.
        productId = purchase.getSkus().isEmpty() ? null : purchase.getSkus().get(0);
        purchaseTime = purchase.getPurchaseTime();
        purchaseState = purchase.getPurchaseState();
        purchaseToken = purchase.getPurchaseToken();
        originalJson = purchase.getOriginalJson();
        signature = purchase.getSignature();
    }

    public String getSignature() {
        return signature;
    }

    public com.android.billingclient.api.Purchase toBillingPurchase() throws JSONException {
        // The billing constructor parses originalJson and throws JSONException if it is not valid
        // JSON.
        return new com.android.billingclient.api.Purchase(originalJson, signature);
    }
}

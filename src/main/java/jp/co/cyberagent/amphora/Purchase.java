/*
 * Copies a billing library purchase into private fields that Gson writes as JSON; the no-argument
 * constructor leaves them all null or zero for the failed or cancelled case.
 */
package jp.co.cyberagent.amphora;

/**
 * A Google Play purchase as native code receives it (Gson JSON in PlayStorePurchase.purchaseData);
 * the empty one goes with a failed or cancelled purchase.
 */
public class Purchase {
    private String orderId;
    private String packageName;
    private String productId;
    private long purchaseTime;
    private int purchaseState;
    private String purchaseToken;
    private String originalJson;
    private String signature;

    public Purchase() {
    }

    public Purchase(com.android.billingclient.api.Purchase purchase) {
        orderId = purchase.getOrderId();
        packageName = purchase.getPackageName();
        // Only the first product is kept; an empty list gives null instead of an index error.
        productId = purchase.getProducts().isEmpty() ? null : purchase.getProducts().get(0);
        purchaseTime = purchase.getPurchaseTime();
        purchaseState = purchase.getPurchaseState();
        purchaseToken = purchase.getPurchaseToken();
        originalJson = purchase.getOriginalJson();
        signature = purchase.getSignature();
    }
}

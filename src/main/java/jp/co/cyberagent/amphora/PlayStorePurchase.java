/*
 * Wraps a purchase outcome for the native side: a result code, the product id and a Gson JSON
 * string built from a Purchase object. One constructor derives these from a Play Billing purchase;
 * the other builds a record that carries only a result, for errors and cancellations.
 */
package jp.co.cyberagent.amphora;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class PlayStorePurchase {
    public enum PlayStorePurchaseResult {
        UserCanceled(-1),
        Failure (0),
        Pending(1),
        Success(2),
        AlreadyOwned(3);

        private int value;

        private PlayStorePurchaseResult(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Unknown values fall back to Failure, e.g. fromValue(5) returns Failure.
         */
        public static final PlayStorePurchaseResult fromValue(int value) {
            for (PlayStorePurchaseResult e : values()) {
                if (e.getValue() == value) {
                    return e;
                }
            }
            return Failure;
        }

        /**
         * Registered on a GsonBuilder so that the result is written as its number, e.g. Pending
         * becomes 1 rather than a name.
         */
        public static final class Serializer implements JsonSerializer<PlayStorePurchaseResult> {
            public JsonElement serialize(PlayStorePurchaseResult value, Type type, JsonSerializationContext cxt) {
                return cxt.serialize(value.getValue());
            }
        }
    }

    private final String productId;
    private final String purchaseData;
    private final PlayStorePurchaseResult result;

    public PlayStorePurchase(com.android.billingclient.api.Purchase purchase)
    {
        Purchase p = new Purchase(purchase);

        // Only the first product of the purchase is recorded.
        productId = purchase.getProducts().get(0);
        purchaseData = new GsonBuilder().create().toJson(p);

        // Any purchase state other than 1 or 2 is reported as Failure.
        switch (purchase.getPurchaseState()){
            case 1:
                result = PlayStorePurchaseResult.Success;
                break;
            case 2:
                result = PlayStorePurchaseResult.Pending;
                break;
            default:
                result = PlayStorePurchaseResult.Failure;
                break;
        }
    }

    public PlayStorePurchase(PlayStorePurchaseResult purchaseResult){
        Purchase p = new Purchase();
        purchaseData = new GsonBuilder().create().toJson(p);
        // An empty id marks a result that has no associated product.
        productId = "";
        this.result = purchaseResult;
    }

}

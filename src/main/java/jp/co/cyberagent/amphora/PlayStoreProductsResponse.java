/*
 * Bundles a product fetch outcome with its product list; the constructor stores the enum's integer
 * code instead of the enum, so Failure, Success and PurchaseUnavailable are kept as 0, 3 and 5.
 */
package jp.co.cyberagent.amphora;

import java.util.List;

class PlayStoreProductsResponse {
    private final int result;
    private final List<PlayStoreProduct> products;

    public PlayStoreProductsResponse(PlayStoreProductFetchResult result, List<PlayStoreProduct> products) {
        // Only the code survives, so any later reader of this object compares against these
        // integers, not the enum constants.
        this.result = result.getValue();
        this.products = products;
    }

    public enum PlayStoreProductFetchResult {

        Failure(0),
        Success(3),
        PurchaseUnavailable(5);

        public int getValue() {
            return this.value;
        }

        private PlayStoreProductFetchResult(int value) {
            this.value = value;
        }

        private int value;
    }
}

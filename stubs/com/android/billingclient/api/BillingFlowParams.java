/*
 * Stand-in for Google Play Billing Library (BillingFlowParams), which comes from Google's Maven repository only.
 * Written from this app's callers. See BillingStandIn for the store it answers from.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    /** Ids of the products the flow buys. */
    final List<String> productIds;

    private BillingFlowParams(List<String> productIds) {
        this.productIds = productIds;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "BillingFlowParams" + productIds;
    }

    public static final class Builder {
        private final List<String> mProductIds = new ArrayList<>();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mProductIds.clear();
            mProductIds.add(skuDetails.getSku());
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            mProductIds.clear();
            for (ProductDetailsParams p : list) {
                mProductIds.add(p.productDetails.getProductId());
            }
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(new ArrayList<>(mProductIds));
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails mProductDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                mProductDetails = productDetails;
                return this;
            }

            /**
             * A null ProductDetails passes build here, unlike the library, which throws; here the
             * null then fails in setProductDetailsParamsList.
             */
            public ProductDetailsParams build() {
                return new ProductDetailsParams(mProductDetails);
            }
        }
    }
}

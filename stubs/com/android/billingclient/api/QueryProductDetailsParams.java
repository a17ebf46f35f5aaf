/*
 * Stand-in for Google Play Billing Library (QueryProductDetailsParams), which comes from Google's Maven repository only.
 * Written from this app's callers. See BillingStandIn for the store it answers from.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) {
        this.products = products;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<Product> mProducts = new ArrayList<>();

        public Builder setProductList(List<Product> products) {
            mProducts = new ArrayList<>(products);
            return this;
        }

        /**
         * An empty list, or products of mixed types, pass build here, while the library's build
         * throws IllegalArgumentException for either.
         */
        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(mProducts);
        }
    }

    public static final class Product {
        final String productId;
        final String productType;

        private Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private String mProductId;
            private String mProductType;

            public Builder setProductId(String productId) {
                mProductId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                mProductType = productType;
                return this;
            }

            /**
             * A null id or type passes here, unlike the library, which throws; a null type then
             * matches a product of any type.
             */
            public Product build() {
                return new Product(mProductId, mProductType);
            }
        }
    }
}

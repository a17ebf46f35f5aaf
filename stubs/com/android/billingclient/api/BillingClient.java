/*
 * Stand-in for Google Play Billing Library (BillingClient), which comes from Google's Maven repository only.
 * Written from this app's callers. It answers from BillingStandIn's store: by default no product, no
 * purchase, and a billing flow ends unpaid (USER_CANCELED). Listeners are called on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private final Context mContext;
    private final PurchasesUpdatedListener mListener;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private volatile boolean mConnected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mContext = context;
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Answers OK on the next main-loop turn without binding to any Play service, and never calls
     * onBillingServiceDisconnected; the library can answer BILLING_UNAVAILABLE or other codes and
     * reports a lost connection.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mConnected = true;
        mMain.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        mConnected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!mConnected) {
            mMain.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null));
            return;
        }
        final List<SkuDetails> list = new ArrayList<>();
        try {
            for (String id : params.skus) {
                String json = BillingStandIn.product(id, params.type);
                if (json != null) {
                    list.add(new SkuDetails(json));
                }
            }
        } catch (JSONException e) {
            mMain.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.ERROR), null));
            return;
        }
        mMain.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), list));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        if (!mConnected) {
            mMain.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        final List<ProductDetails> list = new ArrayList<>();
        try {
            for (QueryProductDetailsParams.Product p : params.products) {
                String json = BillingStandIn.product(p.productId, p.productType);
                if (json != null) {
                    list.add(new ProductDetails(json));
                }
            }
        } catch (JSONException e) {
            mMain.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.ERROR), new ArrayList<>()));
            return;
        }
        mMain.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), list));
    }

    /**
     * Shows no screen: the outcome goes to the PurchasesUpdatedListener on the main thread. The
     * user pays only when the test called BillingStandIn.payNextFlow(); otherwise the flow ends
     * with USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mConnected) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        // The activity is not used here; the library starts its purchase screen from it.
        if (params.productIds.size() != 1 || BillingStandIn.product(params.productIds.get(0), null) == null) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        final String productId = params.productIds.get(0);
        final String packageName = mContext.getPackageName();
        mMain.post(() -> {
            if (BillingStandIn.owns(productId)) {
                mListener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
            } else if (BillingStandIn.takePayNextFlow()) {
                mListener.onPurchasesUpdated(result(BillingResponseCode.OK),
                        Collections.singletonList(BillingStandIn.addPurchase(packageName, productId)));
            } else {
                mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final int code = !mConnected ? BillingResponseCode.SERVICE_DISCONNECTED
                : BillingStandIn.consume(params.purchaseToken) ? BillingResponseCode.OK
                : BillingResponseCode.ITEM_NOT_OWNED;
        mMain.post(() -> listener.onConsumeResponse(result(code), params.purchaseToken));
    }

    /**
     * skuType is ignored here, so every unconsumed purchase comes back whatever its type, unlike
     * the library, which answers only purchases of the asked type.
     */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        if (!mConnected) {
            mMain.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        final List<Purchase> list = BillingStandIn.purchases();
        mMain.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list));
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "stand-in store: code " + code);
    }

    public static final class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Records nothing, and build never checks for it; the library's build throws
         * IllegalArgumentException when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (mListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(mContext, mListener);
        }
    }
}

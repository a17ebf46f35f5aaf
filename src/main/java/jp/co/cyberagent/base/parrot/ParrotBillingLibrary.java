/*
 * Wraps the Play Billing client as one shared instance whose operations return Async values. Each
 * Async does its work when its done method runs and hands the result to callbackDone as an Either
 * of a value or an ApiException. setup has to finish first, because every other operation uses
 * mBillingClient, which only setup assigns and internalDestory clears. A purchase takes two steps:
 * launchPurchaseFlow looks up the product and opens the billing UI, storing a callback in
 * mPurchaseCallback, and purchasesUpdatedListener later calls that callback with the outcome. A
 * response code other than OK becomes a ParrotException with HTTP 400 and a string code taken from
 * mSparseArray.
 */
package jp.co.cyberagent.base.parrot;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.ParrotException;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.async.internal.AbstractAsync;

class ParrotBillingLibrary {

    private static final String TAG = ParrotBillingLibrary.class.getSimpleName();
    private static final int PURCHASE_REQUEST_CODE = 17;

    private Context mContext;
    private BillingClient mBillingClient;
    /**
     * Set when the connection first reports OK and cleared by internalDestory. While it is true, a
     * further OK report is ignored and never reaches a callback.
     */
    private boolean isSetup;

    /**
     * The instance returned by create; destroy sets it back to null so the next create builds a
     * fresh one.
     */
    private static ParrotBillingLibrary sInstance;

    /**
     * Receives the outcome of the billing flow. Each launchPurchaseFlow that opens the UI replaces
     * it, and purchasesUpdatedListener calls it.
     */
    private Callback<Purchase, ApiException> mPurchaseCallback;

    /**
     * Maps BillingResponseCode ints to string error codes; built once when the instance is
     * constructed.
     */
    private SparseArray<String> mSparseArray = createErrorCodeMap();

    // Callback after purchase.
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            // On success each purchase in the list is forwarded on its own, so an update carrying
            // two purchases calls the stored callback twice. Any other result, including OK with a
            // null list, is reported once as a failure. For example USER_CANCELED arrives with the
            // code billing.response.result.user.canceled.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    mPurchaseCallback.onResult(purchase, null);
                }
            } else {
                mPurchaseCallback.onResult(null, new ParrotException(HttpURLConnection.HTTP_BAD_REQUEST,
                        getErrorCode(result), "localhost"));
            }
        }
    };

    private ParrotBillingLibrary() {
    }

    /**
     * Returns the shared instance, creating it on the first call and again after destroy.
     */
    static ParrotBillingLibrary create() {
        if (sInstance == null) {
            sInstance = new ParrotBillingLibrary();
        }
        return sInstance;
    }

    public boolean isSetup() {
        return isSetup;
    }

    /**
     * Each run of done builds a new BillingClient with pending purchases enabled and the shared
     * purchase listener, replaces any earlier client in mBillingClient, and starts the connection.
     * The callback is called only when the connection reports OK while isSetup is still false. A
     * non-OK result or a disconnect never calls it.
     */
    public Async<Boolean, ApiException> setup(final Context context) {
        return new AbstractAsync<Boolean, ApiException>() {
            @Override
            public void done(final Callback<Boolean, ApiException> callback) {
                mBillingClient = BillingClient.newBuilder(context)
                        .setListener(purchasesUpdatedListener)
                        .enablePendingPurchases()
                        .build();

                mBillingClient.startConnection(new BillingClientStateListener() {

                    @Override
                    public void onBillingSetupFinished(BillingResult result) {
                        if (result.getResponseCode() ==
                                BillingClient.BillingResponseCode.OK) {
                            // An OK that arrives after setup has already succeeded, for example
                            // after a reconnect or from a second setup call, returns without
                            // calling this call's callback.
                            if (isSetup) {
                                return;
                            }
                            isSetup = true;
                            callbackDone(callback, either(result, true));
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Does nothing
                    }
                });
            }
        };
    }

    /**
     * Works on the shared instance, which need not be this one: it ends that instance's connection
     * and clears sInstance. A second call finds sInstance null and does nothing.
     */
    void destroy() {
        if (sInstance != null) {
            sInstance.internalDestory();
            sInstance = null;
        }
    }

    /**
     * Clearing isSetup lets a later setup report success again. The client is ended and dropped,
     * so operations need a new setup before they can run.
     */
    private void internalDestory() {
        isSetup = false;
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Consumes the purchase by its token. The callback gets true on OK and otherwise a
     * ParrotException built by either. The false passed on failure never reaches the caller,
     * because either drops the value for non-OK results.
     */
    public Async<Boolean, ApiException> consume(final Purchase purchase) {
        return new AbstractAsync<Boolean, ApiException>() {
            @Override
            public void done(final Callback<Boolean, ApiException> callback) {
                // Specify a purchase token to consume.
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                final ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult result, String purchaseToken) {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            callbackDone(callback, either(result, false));
                            return;
                        }
                        callbackDone(callback, either(result, true));
                    }
                };
                // Consume the purchase with Billing Library
                mBillingClient.consumeAsync(consumeParams, listener);
            }
        };
    }

    /**
     * Looks up in-app product details for the given ids. On OK the client's list is passed through
     * unchanged.
     */
    public Async<List<SkuDetails>, ApiException> querySkuDetails(final List<String> productIds) {
        return new AbstractAsync<List<SkuDetails>, ApiException>() {
            @Override
            public void done(final Callback<List<SkuDetails>, ApiException> callback) {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(productIds)
                        .setType(BillingClient.SkuType.INAPP);
                mBillingClient.querySkuDetailsAsync(builder.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult result,
                                                             List<SkuDetails> skuDetailsList) {
                                callbackDone(callback, either(result, skuDetailsList));
                            }
                        });
            }
        };
    }

    /**
     * Builds the same query as the list version but sets only the INAPP type and no product ids.
     */
    public Async<List<SkuDetails>, ApiException> querySkuDetails() {
        return new AbstractAsync<List<SkuDetails>, ApiException>() {
            @Override
            public void done(final Callback<List<SkuDetails>, ApiException> callback) {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setType(BillingClient.SkuType.INAPP);
                mBillingClient.querySkuDetailsAsync(builder.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult result,
                                                             List<SkuDetails> skuDetailsList) {
                                callbackDone(callback, either(result, skuDetailsList));
                            }
                        });
            }
        };
    }

    /**
     * Takes three steps: fetch the SkuDetails for productId, open the billing UI with the first
     * entry, and then leave purchasesUpdatedListener to call the callback stored in
     * mPurchaseCallback. Failures before the UI opens are reported at once with
     * billing.product.empty or billing.operation.unfinished.
     */
    Async<Purchase, ApiException> launchPurchaseFlow(final Activity activity, final String productId) {
        return new AbstractAsync<Purchase, ApiException>() {
            @Override
            public void done(final Callback<Purchase, ApiException> callback) {
                querySkuDetails(Arrays.asList(productId)).done(new Callback<List<SkuDetails>, ApiException>() {
                    @Override
                    public void onResult(List<SkuDetails> details, ApiException exception) {
                        // No product came back for productId, so no flow is started.
                        if (details.isEmpty()) {
                            callbackDone(callback, Either.<Purchase, ApiException>left(
                                    new ParrotException(HttpURLConnection.HTTP_BAD_REQUEST,
                                            "billing.product.empty", "localhost")));
                            return;
                        }
                        SkuDetails skuDetails = details.get(0);
                        // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                        // This result only says whether the UI could be opened. The purchase
                        // itself arrives later through purchasesUpdatedListener.
                        int responseCode = mBillingClient.launchBillingFlow(activity, flowParams).getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            callbackDone(callback, Either.<Purchase, ApiException>left(
                                    new ParrotException(HttpURLConnection.HTTP_BAD_REQUEST,
                                            "billing.operation.unfinished", "localhost")));
                            return;
                        }
                        // Assigned only after the UI opens, so a failed launch leaves the earlier
                        // callback in place. The listener's exception and purchase are both handed
                        // to Either.leftFavored, and the result goes to the caller.
                        mPurchaseCallback = new Callback<Purchase, ApiException>() {

                            @Override
                            public void onResult(Purchase purchase, ApiException exception) {
                                callbackDone(callback, Either.leftFavored(exception, purchase));
                            }
                        };
                    }
                });
            }
        };
    }

    /**
     * Asks the client for the owned in-app purchases and passes on the list or a ParrotException.
     */
    public Async<List<Purchase>, ApiException> queryPurchases() {
        return new AbstractAsync<List<Purchase>, ApiException>() {
            @Override
            public void done(final Callback<List<Purchase>, ApiException> callback) {
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult result,
                                                                 List<Purchase> purchases) {
                                callbackDone(callback, either(result, purchases));
                            }
                        });
            }
        };
    }

    /**
     * Turns a billing result into the Either that every callback receives. OK yields right(obj).
     * Any other code yields left with a ParrotException carrying 400, the mapped code and the
     * result's debug message. For example ITEM_ALREADY_OWNED becomes
     * billing.response.result.item.already.owned.
     */
    private <O> Either<O, ApiException> either(BillingResult result,
                                               O obj) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return Either.left(new ParrotException(HttpURLConnection.HTTP_BAD_REQUEST,
                    getErrorCode(result), result.getDebugMessage(),
                    "localhost"));
        } else {
            return Either.right(obj);
        }
    }

    /**
     * Codes not in the map, OK among them, fall back to pbl.unknown.error.
     */
    private String getErrorCode(BillingResult result) {
        return mSparseArray.get(result.getResponseCode(), "pbl.unknown.error");
    }

    /**
     * Each response code is added once; SparseArray.append still places a key correctly if it
     * arrives out of order.
     */
    private SparseArray<String> createErrorCodeMap() {
        SparseArray<String> errorCodeMap = new SparseArray<>();
        // pbl error code
        errorCodeMap.append(BillingClient.BillingResponseCode.USER_CANCELED,
                "billing.response.result.user.canceled");
        errorCodeMap.append(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                "billing.response.result.service.unavailable");
        errorCodeMap.append(BillingClient.BillingResponseCode.SERVICE_TIMEOUT,
                "billing.response.result.item.service.timeout");
        errorCodeMap.append(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                "billing.response.result.item.service.disconnected");
        errorCodeMap.append(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                "billing.response.result.billing.unavailable");
        errorCodeMap.append(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                "billing.response.result.item.unavailable");
        errorCodeMap.append(BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                "billing.response.result.developer.error");
        errorCodeMap.append(BillingClient.BillingResponseCode.ERROR,
                "billing.response.result.error");
        errorCodeMap.append(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
                "billing.response.result.item.already.owned");
        errorCodeMap.append(BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
                "billing.response.result.item.not.owned");
        errorCodeMap.append(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
                "billing.response.result.feature.not.supported");
        return errorCodeMap;
    }
}

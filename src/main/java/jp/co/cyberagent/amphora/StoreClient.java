/*
 * Bridges Google Play Billing to native code. getProducts parses a JSON array of product ids,
 * builds and connects the shared BillingClient, queries product details and hands a JSON product
 * list to a native callback. purchase reuses that client to look up one product and launch the
 * billing flow. Results come back through the listener installed in getProducts, which turns each
 * purchase or error into PlayStorePurchase JSON for onResultPurchase. So getProducts must have run
 * before purchase, and every purchase result goes to the callback pointer stored by the latest
 * purchase call.
 */
package jp.co.cyberagent.amphora;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.miami.logger.LoggerFactory;

public class StoreClient {
    /**
     * Static and created anew on each getProducts call; purchase reads it, so it is shared across
     * all StoreClient instances.
     */
    private static BillingClient billingClient;

    public StoreClient()
    {
    }

    public StoreClient(long miamiPtr)
    {
        // Opaque native handle passed back on every native callback.
        this.miamiPtr_ = miamiPtr;
    }
    //プロダクトの情報を取得する
    public void getProducts(String productIds, long callbackPtr )
    {
        final Activity activity = ClayHelper.getActivity();
        // Copied into a final local so the asynchronous callbacks use the handle as it was when
        // this call started.
        final long miamiPtr = this.miamiPtr_;
        // productIds must be a JSON array of strings, e.g. ["item1","item2"]; other input makes
        // parsing or getAsJsonArray throw.
        JsonArray arr = new JsonParser().parse(productIds).getAsJsonArray();
        List<String> skuList = new ArrayList<>();
        for (JsonElement element :
                arr) {
            skuList.add(element.getAsString());
        }


        // Replaces any previous client; the listener set here also receives the results of flows
        // that purchase starts later.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
                        // An OK code with a null list also goes to handleError, which then reports
                        // Failure because OK matches neither special code.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for (com.android.billingclient.api.Purchase purchase : purchases )
                            {
                                handlePurchase(purchase);
                            }
                        } else {
                            Log.e("Billing", "Error: " + billingResult.getDebugMessage());
                            handleError(billingResult);
                        }
                    }
                }).enablePendingPurchases().build();

        // Connection is asynchronous; the product query runs only after setup succeeds.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // Billing clientの初期化が完了したら、プロダクト情報を取得
                    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                    // Every id is queried with the in-app (one-time) product type.
                    for (String sku :
                            skuList) {
                        products.add(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(sku)
                                        .setProductType(BillingClient.ProductType.INAPP).build()
                        );
                    }

                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList( products )
                                    .build();

                    billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                            new ProductDetailsResponseListener() {
                                public void onProductDetailsResponse(BillingResult billingResult,
                                                                     List<ProductDetails> productDetailsList) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null)
                                    {
                                        // Each detail becomes a PlayStoreProduct and those without
                                        // a price are dropped, so the JSON array may be shorter
                                        // than the requested ids, or even [].
                                        List<PlayStoreProduct> products =  productDetailsList.stream().map(t -> new PlayStoreProduct(t)).collect(Collectors.toList());
                                        products = products.stream().filter(t->t.isValid()).collect(Collectors.toList());
                                        Gson gson = new Gson();
                                        String responseBody = gson.toJson(products);

                                        onGetStoreProducts(miamiPtr, responseBody, callbackPtr);
                                    }
                                    else{
                                        LoggerFactory.getGeneral("StoreClient").error("BillingClient.queryProductDetailsAsync() Failed. " +
                                                "code=" + billingResult.getResponseCode() + " debugMessage=" + billingResult.getDebugMessage());
                                        // An empty string tells the native side the query failed,
                                        // which is distinct from an empty array.
                                        onGetStoreProducts(miamiPtr, "", callbackPtr);
                                    }
                                }
                            });
                }else {
                    // A setup failure reports an empty string through the same callback.
                    onGetStoreProducts(miamiPtr, "", callbackPtr);
                }

            }

            // Nothing is done on disconnection; a later getProducts call creates and connects a
            // new client.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Static, so only the pointer from the latest purchase call is kept, and every result from the
     * listener goes to it.
     */
    private static long purchaseCallbackPtr_;
    public void purchase(String productId, long callbackPtr){
        // Stored before the query so that handlePurchase and handleError, called from the
        // listener, can reach it.
        purchaseCallbackPtr_ = callbackPtr;
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP).build()
        );

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList( products )
                        .build();
        Log.e("Billing", "[Purchase] queryProductDetailsAsync: " + productId + ", ptr:" + Long.toString(callbackPtr));

        // 商品詳細取得成功時に購入処理実行
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                // On failure only a log line is written; nothing reaches onResultPurchase, so the
                // native callback is not invoked.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                    // One flow is launched per returned entry; an empty list launches none and
                    // sends no result.
                    for (ProductDetails productDetails : productDetailsList) {
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(
                                        List.of(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(productDetails).build()
                                        )
                                ).build();
                        Log.e("Billing", "Now launch Billing flow: " + billingFlowParams.toString());
                        // The outcome arrives asynchronously through the PurchasesUpdatedListener
                        // set in getProducts.
                        billingClient.launchBillingFlow(ClayHelper.getActivity(), billingFlowParams);
                    }
                } else {
                    // 商品詳細取得失敗
                    Log.e("Billing", "Error fetching product details: " + billingResult.getDebugMessage());
                }
            }
        });

    }

    /**
     * Implemented in native code; each receives miamiPtr_ and a callback pointer.
     */
    private native void onGetStoreProducts(long miamiPtr, String responseBody, long callbackPtr);
    private native void onResultPurchase(long miamiPtr, String purchase, long callbackPtr);

    private long miamiPtr_;

    /**
     * Serializes with the enum Serializer so that result is a number, e.g. a pending purchase
     * yields result 1.
     */
    private void handlePurchase(com.android.billingclient.api.Purchase purchase) {
        PlayStorePurchase p = new PlayStorePurchase(purchase);
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(PlayStorePurchase.PlayStorePurchaseResult.class, new PlayStorePurchase.PlayStorePurchaseResult.Serializer());
        String responseBody = builder.create().toJson(p);
        onResultPurchase(miamiPtr_, responseBody,purchaseCallbackPtr_);
    }

    /**
     * Maps the error code to a result: USER_CANCELED gives UserCanceled (-1), code 7 gives
     * AlreadyOwned (3), and anything else gives Failure (0). The record has an empty productId.
     */
    private void handleError(BillingResult billingResult) {
        PlayStorePurchase p ;

        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED ){
            p = new PlayStorePurchase(PlayStorePurchase.PlayStorePurchaseResult.UserCanceled);
        }
        else if(billingResult.getResponseCode() == 7){
            // 7: ITEM_ALREADY_OWNED
            p = new PlayStorePurchase(PlayStorePurchase.PlayStorePurchaseResult.AlreadyOwned);
        }
        else{
            p = new PlayStorePurchase(PlayStorePurchase.PlayStorePurchaseResult.Failure);
        }

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(PlayStorePurchase.PlayStorePurchaseResult.class, new PlayStorePurchase.PlayStorePurchaseResult.Serializer());
        String responseBody = builder.create().toJson(p);
        onResultPurchase(miamiPtr_, responseBody, purchaseCallbackPtr_);
    }
}

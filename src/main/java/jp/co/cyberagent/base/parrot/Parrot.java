/*
 * Runs in-app purchases for a plugin built on ParrotBase. It joins a product list fetched from the
 * Parrot server with SKU details from the billing library, launches purchase flows, and settles
 * each purchase by registering and charging it at the Parrot server before consuming it through
 * the billing library. onStart must run first, because it creates the billing wrapper and the Mine
 * logger. setup or setupGame then connects billing and recovers pending purchases. getProducts
 * fills the shared product map, which the purchase, consume and lookup methods all read. Each
 * outcome and failure is reported as a system log through Mine.
 */
package jp.co.cyberagent.base.parrot;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.base.Mine;
import jp.co.cyberagent.base.ParrotBase;
import jp.co.cyberagent.base.ParrotException;
import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.async.BiFilter;
import jp.co.cyberagent.base.async.Filter;
import jp.co.cyberagent.base.async.Tuple2;
import jp.co.cyberagent.base.dto.ParrotProduct;
import jp.co.cyberagent.base.dto.ParrotPurchaseCharge;
import jp.co.cyberagent.base.dto.ParrotPurchaseProduct;
import jp.co.cyberagent.base.dto.ParrotPurchaseProductList;
import jp.co.cyberagent.base.dto.ParrotPurchaseProductListResponse;
import jp.co.cyberagent.base.dto.ParrotPurchaseRecovery;
import jp.co.cyberagent.base.dto.ParrotPurchaseRegister;
import jp.co.cyberagent.base.dto.ParrotPurchaseTransactionId;
import jp.co.cyberagent.base.dto.ParrotUserToken;
import jp.co.cyberagent.base.util.BLog;

import org.json.JSONException;

/**
 * The billing wrapper and logger stay null until onStart runs. Of the methods here, setup,
 * setupGame and destroy test mBilling for null before using it.
 */
public class Parrot extends ParrotBase {

    private static final String TAG = Parrot.class.getSimpleName();

    /**
     * Product cache keyed by product id, which is also the SKU. Each successful getProducts
     * replaces it as a whole, and it keeps only products that had matching SKU details. The
     * purchase and consume methods treat an empty map, or a SKU missing from it, as
     * billing.product.empty.
     */
    private final Map<String, ParrotProduct> mParrotProductMap = new HashMap<>();
    private ParrotBillingLibrary mBilling;
    private Mine mMine;

    /**
     * Creates an instance.
     *
     * @param appId Application id
     */
    protected Parrot(String appId) {
        // Equivalent to the three-argument form with both billing flags false.
        super(appId, null, false, false);
    }

    /**
     * Creates an instance with app billing option.
     *
     * @param appId Application id
     * @param isAppBilling Sets whether to recover app billing
     */
    protected Parrot(String appId, boolean isAppBilling) {
        super(appId, null, isAppBilling, false);
    }

    /**
     * Creates an instance with app billing option and game mode.
     *
     * @param appId Application id
     * @param isAppBilling Sets whether to recover app billing
     * @param isGameBilling Sets whether to recover game billing
     */
    protected Parrot(String appId, boolean isAppBilling, boolean isGameBilling) {
        super(appId, null, isAppBilling, isGameBilling);
    }

    /**
     * Creates an instance.
     *
     * @param appId Application id
     */
    public static Parrot create(String appId) {
        return new Parrot(appId);
    }

    /**
     * Creates an instance with app billing option.
     *
     * @param appId Application id
     * @param isAppBilling Sets whether to recover app billing
     */
    public static Parrot create(String appId, boolean isAppBilling) {
        return new Parrot(appId, isAppBilling);
    }

    /**
     * Creates an instance with app billing option and game mode.
     *
     * @param appId Application id
     * @param isAppBilling Sets whether to recover app billing
     * @param isGameBilling Sets whether to recover game billing
     */
    public static Parrot create(String appId, boolean isAppBilling, boolean isGameBilling) {
        return new Parrot(appId, isAppBilling, isGameBilling);
    }

    /**
     * Gets static instance.
     *
     * @return {@code Parrot}
     */
    public static Parrot to() {
        // Looks up the registered Parrot plugin through getPlugin rather than building a new
        // instance.
        return getPlugin(Parrot.class);
    }

    @Override
    protected Async<Void, AsyncException> onStart(Context context, Base base) {
        // The billing wrapper and the Mine logger are created here, before the base start is
        // returned. Every method that touches mBilling or mMine relies on this hook having run.
        mBilling = ParrotBillingLibrary.create();
        mMine = Mine.to();
        return super.onStart(context, base);
    }

    /**
     * Entry point to use 3rd party library.
     *
     * @param activity {@link Activity}
     * @param apiKey {@link String}
     * @return {@link Async}&lt;{@link Boolean}, {@link ApiException}&gt;
     */
    public Async<Boolean, ApiException> setup(Activity activity, String apiKey) {
        // Checked first because onStart may not have run yet. The rejection is a 400 with code
        // billing.object.empty.
        if (mBilling == null) {
            return rejectOnBillingObjectEmpty();
        }
        // A null activity, or a null or empty apiKey, rejects with required.argument.empty before
        // any billing connection is attempted.
        if (activity == null || TextUtils.isEmpty(apiKey)) {
            return rejectOnEmptyRequiredArgument();
        }
        // Connects the billing client and then chains recoverPurchase. The setup Boolean itself is
        // dropped, and the value the caller receives is recoverPurchase's result.
        return mBilling.setup(activity).then(new AsyncFilter<Boolean, Boolean, ApiException>() {
            @Override
            public Async<Boolean, ApiException> filter(Boolean result) {
                return recoverPurchase();
            }
        });
    }

    /**
     * Entry point to use 3rd party library.
     *
     * @param activity {@link Activity}
     * @param apiKey {@link String}
     * @return {@link Async}&lt;{@link List}&lt;{@link ParrotPurchaseRecovery}&gt;, {@link ApiException}&gt;
     */
    public Async<List<ParrotPurchaseRecovery>, ApiException> setupGame(Activity activity, String apiKey) {
        if (mBilling == null) {
            return rejectOnBillingObjectEmpty();
        }
        if (activity == null || TextUtils.isEmpty(apiKey)) {
            return rejectOnEmptyRequiredArgument();
        }
        // Same flow as setup, but recovery only lists the unconsumed purchases as
        // ParrotPurchaseRecovery objects. They are left for the caller to consume, for example
        // with consumeGame.
        return mBilling.setup(activity).then(new AsyncFilter<Boolean, List<ParrotPurchaseRecovery>, ApiException>() {
            @Override
            public Async<List<ParrotPurchaseRecovery>, ApiException> filter(Boolean result) {
                return recoverGamePurchase();
            }
        });
    }

    /**
     * The rejection helpers build an ApiException with a fixed status and code. The generic T lets
     * one helper fit any Async result type.
     */
    private <T> Async<T, ApiException> rejectOnEmptyRequiredArgument() {
        ApiException e = new ApiException(400, "required.argument.empty", "localhost");
        return Async.reject(e);
    }

    private <T> Async<T, ApiException> rejectOnBillingObjectEmpty() {
        ApiException e = new ApiException(400, "billing.object.empty", "localhost");
        return Async.reject(e);
    }

    /**
     * Gets the list of Parrot products for the app specified.
     *
     * @return {@link List}&lt;{@link ParrotProduct}&gt;
     */
    public Async<List<ParrotProduct>, ApiException> getGameProducts() {
        // Delegates to getProducts, so the game and app flows fill and share the same product
        // cache.
        return getProducts();
    }

    /**
     * Gets the list of Parrot products, sorted by product id.
     *
     * @return {@link List}&lt;{@link ParrotProduct}&gt;
     */
    public Async<List<ParrotProduct>, ApiException> getProducts() {
        // Requires billing setup to be complete and rejects with 401 billing.setup.incomplete
        // otherwise.
        if (!mBilling.isSetup()) {
            return rejectOnSetupIncomplete();
        }

        // Holds the server product map from the productsList stage until the final conversion
        // stage. The stages in between only pass the SKU details list along.
        final Map<String, ParrotPurchaseProduct> parrotItemMap = new HashMap<>();
        // Runs in four stages. It fetches a fresh user token, asks the Parrot server for its
        // product list, queries SKU details for those ids, and then merges both into ParrotProduct
        // objects.
        return getFreshUserToken()
            .then(new AsyncFilter<ParrotUserToken, ParrotPurchaseProductListResponse, ApiException>() {
                @Override
                public Async<ParrotPurchaseProductListResponse, ApiException> filter(ParrotUserToken token) {
                    ParrotPurchaseProductList dto = new ParrotPurchaseProductList();
                    dto.user.token = token.token;

                    return ApiAsync.when(ParrotApi.call().productsList(getAppId(), getDevice(), dto));
                }
            })
            .then(new Filter<ParrotPurchaseProductListResponse, Map<String, ParrotPurchaseProduct>>() {
                @Override
                public Map<String, ParrotPurchaseProduct> filter(ParrotPurchaseProductListResponse body) {
                    BLog.d(TAG, "ParrotApi#productsList result=%s", body);
                    // The response type is itself a Map from product id to ParrotPurchaseProduct.
                    // It is wrapped read-only here and copied into parrotItemMap in the next
                    // stage.
                    return Collections.unmodifiableMap(body);
                }
            })
            .then(new AsyncFilter<Map<String, ParrotPurchaseProduct>, List<SkuDetails>, ApiException>() {
                @Override
                public Async<List<SkuDetails>, ApiException> filter(Map<String, ParrotPurchaseProduct> productMap) {
                    // An empty product list rejects with response.body.empty, so no SKU query is
                    // made with an empty id list.
                    if (productMap == null || productMap.isEmpty()) {
                        ApiException e = new ApiException(400, "response.body.empty", "localhost");
                        return Async.reject(e);
                    }
                    parrotItemMap.clear();
                    parrotItemMap.putAll(productMap);

                    // Conduct querySkuDetails() based on results obtained in productsList()
                    List<String> skuList = new ArrayList<>(productMap.keySet());
                    return mBilling.querySkuDetails(skuList);
                }
            })
            .then(new Filter<List<SkuDetails>, List<ParrotProduct>>() {
                @Override
                public List<ParrotProduct> filter(List<SkuDetails> skuDetailsList) {
                    Map<String, ParrotProduct> basketProductMap = convertProductMap(parrotItemMap, skuDetailsList);

                    // The cache is replaced only after both the server query and the SKU query
                    // have succeeded. A failure earlier in the chain never reaches this stage, so
                    // the previous cache stays in place.
                    mParrotProductMap.clear();
                    mParrotProductMap.putAll(basketProductMap);

                    List<ParrotProduct> products = new ArrayList<>(mParrotProductMap.values());
                    // Sorts by plain string order of productId. For example, coin_10 comes before
                    // coin_5 because the character 1 sorts below 5.
                    Collections.sort(products, new Comparator<ParrotProduct>() {
                        @Override
                        public int compare(ParrotProduct product1, ParrotProduct product2) {
                            return product1.productId.compareTo(product2.productId);
                        }
                    });
                    return products;
                }
            });
    }

    /**
     * Gets product model instance that corresponds to {@code productId} specified. The object is
     * only populated after {@link #getProducts()} is called once.
     *
     * @param productId Product id
     * @exception ApiException When the Parrot product map object is still empty
     * @return {@link ParrotProduct}
     */
    public ParrotProduct getProductById(String productId) throws ApiException {
        // An empty map means getProducts has not yet succeeded, and this throws. In a filled map,
        // an unknown id returns null instead of throwing.
        if (mParrotProductMap.isEmpty()) {
            throw new ApiException(400, "billing.product.empty", "play.google.com");
        }

        return mParrotProductMap.get(productId);
    }

    /**
     * Conducts recovery of all non-consumed purchase.
     *
     * @return {@link Async}&lt;{@link Boolean}, {@link ApiException}&gt;
     */
    public Async<Boolean, ApiException> recoverPurchase() {
        // Preconditions are checked in order, the user token first and then billing setup. A
        // missing token therefore reports the token error even if setup is also incomplete.
        Async<Boolean, ApiException> result = null;
        if (!isUserTokenCreated()) {
            result = rejectOnEmptyUserToken();
        }
        else if (!mBilling.isSetup()) {
            result = rejectOnSetupIncomplete();
        }

        if (result != null) {
            return result;
        }

        // Once prepared, the process proceeds to querying in-app purchase
        return getProducts()
            .then(new AsyncFilter<List<ParrotProduct>, List<Purchase>, ApiException>() {
                @Override
                public Async<List<Purchase>, ApiException> filter(List<ParrotProduct> products) {
                    return mBilling.queryPurchases();
                }
            })
            .then(new AsyncFilter<List<Purchase>, List<Boolean>, ApiException>() {
                @Override
                public Async<List<Boolean>, ApiException> filter(List<Purchase> purchaseList) {
                    // Each unconsumed purchase is registered, charged and consumed in its own
                    // chain through recoverConsumption, and Async.all combines those chains.
                    List<Async<Boolean, ApiException>> async = new ArrayList<>();
                    for (Purchase purchase : purchaseList) {
                        async.add(recoverConsumption(purchase));
                    }
                    return Async.all(async);
                }
            })
            .then(new AsyncFilter<List<Boolean>, Boolean, ApiException>() {
                @Override
                public Async<Boolean, ApiException> filter(List<Boolean> resultList) {
                    // The individual consumption Booleans are ignored. Once the combined stage
                    // succeeds, this always resolves true.
                    return Async.resolve(true);
                }
            });
    }

    /**
     * Queries all non-consumed purchase without consuming them.
     *
     * @return {@link Async}&lt;{@link List}&lt;{@link ParrotPurchaseRecovery}&gt;, {@link ApiException}&gt;
     */
    public Async<List<ParrotPurchaseRecovery>, ApiException> recoverGamePurchase() {
        // Unlike recoverPurchase, this checks neither the user token nor the setup state and calls
        // no Parrot server. Each pending purchase is only wrapped for the caller.
        return mBilling.queryPurchases()
            .then(new AsyncFilter<List<Purchase>, List<ParrotPurchaseRecovery>, ApiException>() {
                @Override
                public Async<List<ParrotPurchaseRecovery>, ApiException> filter(List<Purchase> purchaseList) {
                    List<Async<ParrotPurchaseRecovery, ApiException>> async = new ArrayList<>();
                    for (Purchase purchase : purchaseList) {
                        async.add(Async.resolve(new ParrotPurchaseRecovery(purchase)));
                    }
                    return Async.all(async);
                }
            });
    }

    /**
     * Wraps consume for the recovery path. A success is logged as cab_purchase_recover with the
     * order id. A failure is logged through logError and rejected again, so the combined Async.all
     * sees it.
     */
    private Async<Boolean, ApiException> recoverConsumption(final Purchase purchase) {
        return consume(purchase)
            .then(new BiFilter<Boolean, ApiException, Async<Boolean, ApiException>>() {
                @Override
                public Async<Boolean, ApiException> filter(Boolean result, ApiException e) {
                    // A non-null result counts as success; otherwise e carries the failure from
                    // consume.
                    if (result != null) {
                        Map<String, Object> contents = new HashMap<>();
                        contents.put("orderId", purchase.getOrderId());

                        // The log request is built and sent here, and the returned Async does not
                        // depend on its outcome.
                        mMine.addSysLog()
                            .actionType("cab_purchase_recover")
                            .contents(contents)
                            .applicationId(getAppId())
                            .userToken(getUserToken())
                            .build()
                            .request()
                            .done();
                        return Async.resolve(result);
                    }
                    logError("cab_purchase_recover", e);
                    return Async.<Boolean, ApiException>reject(e);
                }
            });
    }

    /**
     * Joins server products with SKU details on equal product id, using a nested loop over both
     * collections. A server product with no matching SKU detail, or whose detail JSON fails to
     * parse, is left out of the result. For example, server ids a and b with details for b and c
     * yield a map holding only b.
     */
    private Map<String, ParrotProduct> convertProductMap(Map<String, ParrotPurchaseProduct> parrotProductMap,
                                                         List<SkuDetails> skuDetailsList) {
        Map<String, ParrotProduct> map = new HashMap<>();
        for (Map.Entry<String, ParrotPurchaseProduct> entry : parrotProductMap.entrySet()) {
            String productId = entry.getKey();
            ParrotPurchaseProduct parrotProduct = entry.getValue();
            for (SkuDetails detail : skuDetailsList) {
                Log.d(TAG, detail.getSku() + " = " + productId);
                if (detail.getSku().equals(productId)) {
                    try {
                        // The library SkuDetails is parsed again from its raw JSON into this
                        // package's own SkuDetails type, which ParrotProduct takes.
                        jp.co.cyberagent.base.parrot.util.SkuDetails details =
                                new jp.co.cyberagent.base.parrot.util.SkuDetails(detail.getOriginalJson());
                        map.put(productId, new ParrotProduct(productId, parrotProduct, details));
                    }

                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return map;
    }

    /**
     * Conducts purchase process including authentication, product query and purchase flow.
     *
     * @param activity {@link Activity}
     * @param productId {@link String}
     * @return {@link Async}&lt;{@link Purchase}, {@link ApiException}&gt;
     */
    public Async<Purchase, ApiException> purchaseGame(final Activity activity, String productId, String description) {
        // Delegates to purchase, so this path also requires a non-empty description.
        return purchase(activity, productId, description);
    }

    /**
     * Conducts purchase process including authentication, product query and purchase flow.
     *
     * @param activity {@link Activity}
     * @param productId {@link String}
     * @return {@link Async}&lt;{@link Purchase}, {@link ApiException}&gt;
     */
    public Async<Purchase, ApiException> purchaseGame(final Activity activity, String productId,
                                                      String description, String disorderMessage) {
        // Same preconditions as purchase, in the same order, but without the description check.
        Async<Purchase, ApiException> result = null;
        if (!isUserTokenCreated()) {
            result = rejectOnEmptyUserToken();
        }
        else if (!mBilling.isSetup()) {
            result = rejectOnSetupIncomplete();
        }
        else if (mParrotProductMap.isEmpty()) {
            result = rejectOnEmptyProduct();
        }

        if (result != null) {
            return result;
        }

        // Opens the billing purchase flow. The BiFilter runs for both success and failure, so it
        // decides the outcome itself from the Purchase and its first SKU.
        return mBilling.launchPurchaseFlow(activity, productId)
            .then(new BiFilter<Purchase, ApiException, Async<Purchase, ApiException>>() {
                @Override
                public Async<Purchase, ApiException> filter(Purchase result, ApiException e) {
                    // A null purchase, or one without a first SKU, is logged and rejected with the
                    // flow's error e, just like a failed flow.
                    if ((result == null) || (result.getSkus().size() <= 0) || (result.getSkus().get(0) == null)) {
                        logError("cab_google_play_purchase", e);
                        return Async.reject(e);
                    }

                    // Only the first SKU is recorded in the cab_google_play_purchase log, together
                    // with the order, package, time, state and purchase token.
                    Map<String, Object> contents = new HashMap<>();
                    contents.put("orderId", result.getOrderId());
                    contents.put("packageName", result.getPackageName());
                    contents.put("sku", result.getSkus().get(0));
                    contents.put("purchaseTime", result.getPurchaseTime());
                    contents.put("purchaseState", result.getPurchaseState());
                    contents.put("token", result.getPurchaseToken());

                    mMine.addSysLog()
                        .actionType("cab_google_play_purchase")
                        .contents(contents)
                        .applicationId(getAppId())
                        .userToken(getUserToken())
                        .build()
                        .request()
                        .done();

                    return Async.resolve(result);
                }
            });
    }

    /**
     * Conducts purchase process including authentication, product query and purchase flow.
     *
     * @param activity {@link Activity}
     * @param productId {@link String}
     * @return {@link Async}&lt;{@link Purchase}, {@link ApiException}&gt;
     */
    public Async<Purchase, ApiException> purchase(final Activity activity, String productId,
                                                  String description) {
        // Preconditions run in order: user token, billing setup, product cache, then description.
        // The first one that fails decides the rejection, so a missing token gives the token error
        // even when the cache is also empty.
        Async<Purchase, ApiException> result = null;
        if (!isUserTokenCreated()) {
            result = rejectOnEmptyUserToken();
        }
        else if (!mBilling.isSetup()) {
            result = rejectOnSetupIncomplete();
        }
        else if (mParrotProductMap.isEmpty()) {
            result = rejectOnEmptyProduct();
        }
        else if (TextUtils.isEmpty(description)) {
            result = Async.reject(new ApiException(400, "billing.description.empty", "localhost"));
        }

        if (result != null) {
            return result;
        }

        // Same success test and purchase logging as purchaseGame. The resolved Purchase is what
        // consume later expects.
        return mBilling.launchPurchaseFlow(activity, productId)
            .then(new BiFilter<Purchase, ApiException, Async<Purchase, ApiException>>() {
                @Override
                public Async<Purchase, ApiException> filter(Purchase result, ApiException e) {
                    if ((result == null) || (result.getSkus().size() == 0) || (result.getSkus().get(0) == null)) {
                        logError("cab_google_play_purchase", e);
                        return Async.reject(e);
                    }

                    Map<String, Object> contents = new HashMap<>();
                    contents.put("orderId", result.getOrderId());
                    contents.put("packageName", result.getPackageName());
                    contents.put("sku", result.getSkus().get(0));
                    contents.put("purchaseTime", result.getPurchaseTime());
                    contents.put("purchaseState", result.getPurchaseState());
                    contents.put("token", result.getPurchaseToken());

                    mMine.addSysLog()
                        .actionType("cab_google_play_purchase")
                        .contents(contents)
                        .applicationId(getAppId())
                        .userToken(getUserToken())
                        .build()
                        .request()
                        .done();

                    return Async.resolve(result);
                }
            });
    }

    /**
     * Conducts consumption if parrot registration and purchase succeeded. However if the
     * registration or charge failed due to a client error, the process still proceeds to
     * Google Play consumption; any other error rejects.
     *
     * @param purchase {@link Purchase}
     * @return {@link Async}&lt;{@link Boolean}, {@link ApiException}&gt;
     */
    public Async<Boolean, ApiException> consume(final Purchase purchase) {
        BLog.d(TAG, "Consuming purchase info=%s", purchase);

        // The purchase's first SKU selects the cached product. A null purchase, a purchase with no
        // SKUs, or a SKU absent from the cache rejects with billing.product.empty before any
        // network call.
        if ((purchase == null) || (purchase.getSkus().size() == 0) || (purchase.getSkus().get(0) == null)) {
            return rejectOnEmptyProduct();
        }
        final ParrotProduct product = mParrotProductMap.get(purchase.getSkus().get(0));
        if (product == null) {
            return rejectOnEmptyProduct();
        }

        // Fetches a fresh token, registers the purchase at the Parrot server to obtain a
        // transaction id, and charges it with the store receipt under that id. It then consumes
        // the purchase through the billing library and logs the result.
        return getFreshUserToken()
            .then(new AsyncFilter<ParrotUserToken, Tuple2<String, ParrotPurchaseTransactionId>, ApiException>() {
                @Override
                public Async<Tuple2<String, ParrotPurchaseTransactionId>, ApiException> filter(ParrotUserToken token) {
                    ParrotPurchaseRegister dto = new ParrotPurchaseRegister();
                    dto.purchase.productId = product.productId;
                    dto.purchase.description = product.description;
                    dto.user.token = token.token;

                    // Async.join carries the token string alongside the registration response, so
                    // the charge stage can reuse the same token.
                    return Async.join(
                        token.token, ApiAsync.when(ParrotApi.call().purchaseRegister(getAppId(), getDevice(), dto)));
                }
            })
            .then(new AsyncFilter<Tuple2<String, ParrotPurchaseTransactionId>, Void, ApiException>() {
                @Override
                public Async<Void, ApiException> filter(Tuple2<String, ParrotPurchaseTransactionId> result) {
                    ParrotPurchaseCharge dto = new ParrotPurchaseCharge();
                    dto.user.token = result.value1;
                    dto.purchase.purchaseData = purchase.getOriginalJson();
                    dto.purchase.signature = purchase.getSignature();
                    // The tid returned by registration ties this charge to the registered
                    // purchase. The receipt JSON and signature are taken straight from the store
                    // Purchase.
                    dto.purchase.tid = result.value2.tid;
                    dto.log.common.client_ip = Util.getIpAddress(true);
                    BLog.v(TAG, "ParrotPurchaseCharge tid=%s", dto.purchase.tid);

                    return ApiAsync.when(ParrotApi.call().purchaseCharge(getAppId(), getDevice(), dto));
                }
            })
            .then(new BiFilter<Void, ApiException, Async<Boolean, ApiException>>() {
                @Override
                public Async<Boolean, ApiException> filter(Void result, ApiException e) {
                    // This BiFilter sees the outcome of the token, register and charge stages, and
                    // when there is no error it consumes directly.
                    if (e == null) {
                        return mBilling.consume(purchase);
                    }

                    BLog.w(TAG, "Parrot purchase failed: { status: %s, code: %s, message:%s }",
                        e.getStatus(), e.getCode(), e.getMessage());

                    // An error that isClientError reports as a client error still consumes the
                    // purchase in the store. Any other error rejects and leaves the purchase
                    // unconsumed, so a later queryPurchases in recovery returns it again.
                    if (e.isClientError()) {
                        BLog.i(TAG, "Proceed to google play consumption while parrot purchase erred");
                        return mBilling.consume(purchase);
                    }
                    else {
                        return Async.reject(e);
                    }
                }
            })
            .then(new BiFilter<Boolean, ApiException, Async<Boolean, ApiException>>() {
                @Override
                public Async<Boolean, ApiException> filter(Boolean result, ApiException e) {
                    // Runs for every outcome, including a Parrot server rejection passed down from
                    // the previous stage. Such a rejection is therefore logged here under
                    // cab_google_play_consumption, and again by recoverConsumption when the call
                    // comes from recovery.
                    if (result != null) {
                        Map<String, Object> contents = new HashMap<>();
                        contents.put("orderId", purchase.getOrderId());
                        contents.put("consumed", result.booleanValue());

                        mMine.addSysLog()
                            .actionType("cab_google_play_consumption")
                            .contents(contents)
                            .applicationId(getAppId())
                            .userToken(getUserToken())
                            .build()
                            .request()
                            .done();
                        return Async.resolve(result);
                    }

                    logError("cab_google_play_consumption", e);
                    return Async.reject(e);
                }
            });
    }

    /**
     * Consumes a purchase at Google Play only, without Parrot registration and charge.
     *
     * @param purchase {@link Purchase}
     * @return {@link Async}&lt;{@link Boolean}, {@link ApiException}&gt;
     */
    public Async<Boolean, ApiException> consumeGame(final Purchase purchase) {
        BLog.d(TAG, "Consuming purchase info=%s", purchase);

        if ((purchase == null) || (purchase.getSkus().size() == 0) || (purchase.getSkus().get(0) == null)) {
            return rejectOnEmptyProduct();
        }
        // The SKU must still be in the product cache even though no Parrot call is made, so
        // getProducts must have succeeded first.
        if (mParrotProductMap.get(purchase.getSkus().get(0)) == null) {
            return rejectOnEmptyProduct();
        }

        // Skips the token, registration and charge stages and only consumes through the billing
        // library. It logs the same consumption entry as consume.
        return mBilling.consume(purchase).then(new BiFilter<Boolean, ApiException, Async<Boolean, ApiException>>() {
            @Override
            public Async<Boolean, ApiException> filter(Boolean result, ApiException e) {
                if (result != null) {
                    Map<String, Object> contents = new HashMap<>();
                    contents.put("orderId", purchase.getOrderId());
                    contents.put("consumed", result.booleanValue());

                    mMine.addSysLog()
                            .actionType("cab_google_play_consumption")
                            .contents(contents)
                            .applicationId(getAppId())
                            .userToken(getUserToken())
                            .build()
                            .request()
                            .done();
                    return Async.resolve(result);
                }

                logError("cab_google_play_consumption", e);
                return Async.reject(e);
            }
        });
    }

    /**
     * Builds an error log from the exception's status, code and domain id, and adds the detail
     * when e is a ParrotException. Callers must pass a non-null e, because its getters are called
     * unconditionally.
     */
    private void logError(String actionType, ApiException e) {
        Map<String, Object> contents = new HashMap<>();
        Map<String, Object> errorData = new HashMap<>();

        errorData.put("status", e.getStatus());
        errorData.put("code", e.getCode());
        errorData.put("domainId", e.getDomainId());
        if (e instanceof ParrotException) {
            errorData.put("detail", ((ParrotException) e).getDetail());
        }
        contents.put("error", errorData);

        mMine.addSysLog()
            .actionType(actionType)
            .contents(contents)
            .applicationId(getAppId())
            .userToken(getUserToken())
            .build()
            .request()
            .done();
    }

    /**
     * Conducts termination of the billing library.
     */
    public void destroy() {
        // Releases the billing wrapper only if onStart created one.
        if (mBilling != null) {
            mBilling.destroy();
        }
    }

    /**
     * Uses status 401 for incomplete setup, which sets it apart from the 400 rejections for bad
     * arguments or missing products.
     */
    private <T> Async<T, ApiException> rejectOnSetupIncomplete() {
        BLog.v(TAG, "Process rejected due to incomplete setup");
        ApiException e = new ApiException(401, "billing.setup.incomplete", "localhost");
        return Async.reject(e);
    }

    /**
     * Uses the domain play.google.com rather than localhost. getProductById throws an exception
     * with the same code and domain directly instead of rejecting.
     */
    private <T> Async<T, ApiException> rejectOnEmptyProduct() {
        BLog.v(TAG, "Process rejected due to empty product");
        ApiException e = new ApiException(400, "billing.product.empty", "play.google.com");
        return Async.reject(e);
    }

}

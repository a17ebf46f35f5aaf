/*
 * Exposes the SDK set up by Base (with the Parrot, Mine, Notifier and DekaGraph plugins) as static
 * methods that answer through a Callback with the caller's request id, a result string and a JSON
 * error string. Each asynchronous method starts one SDK call, sometimes chains UserFilter, and in
 * its done callback converts the error and most results with the private toJson overloads. Two
 * static fields carry state between calls: the application Context from setContext, which init and
 * the notification cancel methods read, and the Activity stored by the purchase setup methods,
 * which the purchase and consume methods need. So setContext must run before init, and
 * setPurchaseActivity or setGamePurchaseActivity must run before any purchase call.
 * clearPurchaseActivity ends that phase.
 */
package jp.co.cyberagent.base.bridge;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.base.ActionLogBuilder;
import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.base.Mine;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.Filter;
import jp.co.cyberagent.base.bridge.dto.BridgeException;
import jp.co.cyberagent.base.bridge.dto.PurchaseException;
import jp.co.cyberagent.base.deka.DekaGraph;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectAddResponse;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectApplyResponse;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectCreateResponse;
import jp.co.cyberagent.base.dto.ParrotMigrationCreateResponse;
import jp.co.cyberagent.base.dto.ParrotProduct;
import jp.co.cyberagent.base.dto.ParrotPurchaseDataSignature;
import jp.co.cyberagent.base.dto.ParrotPurchaseRecovery;
import jp.co.cyberagent.base.dto.ParrotSwitchConnectApplyResponse;
import jp.co.cyberagent.base.dto.ParrotTokenResult;
import jp.co.cyberagent.base.notification.Notifier;
import jp.co.cyberagent.base.parrot.Parrot;
import jp.co.cyberagent.base.util.JsonUtil;

import org.json.JSONException;

/**
 * Static-only class. Every asynchronous method reports through Callback.onResult(id, result,
 * error), passing the id argument back unchanged so each response can be paired with its request.
 * Either string is null when there is nothing to report.
 */
@SuppressWarnings("unused")
public class Bridge {
    /**
     * Channel id that the registerLocalNotification overloads without a channelId argument pass to
     * Notifier.
     */
    private static final String NL_DEFAULT_CHANNEL_ID = "cab_channel_id";
    /**
     * Application context stored by setContext. init hands it to Base.with and DekaGraph.create,
     * and the cancel methods pass it to Notifier, so those calls receive null until setContext has
     * run.
     */
    private static Context sContext;
    /**
     * Activity stored by setPurchaseActivity and setGamePurchaseActivity and nulled by
     * clearPurchaseActivity. purchase, purchaseGame and consumeGame refuse to run while it is null
     * or finishing, and they use its main looper to receive their SDK callbacks.
     */
    private static Activity sActivity;

    /**
     * Keeps the application context instead of the given one, so a passed Activity is not held by
     * this static field after it is destroyed.
     */
    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Builds and sets up Base once with all four plugins. env selects both environment and debug
     * mode: 0 gives PRODUCT with debug off, and any other value, such as 1 or 7, gives STAGING
     * with debug on.
     */
    public static void init(final int id,
                            String parrotAppId,
                            String mineAppId,
                            int env,
                            final Callback callback) {
        // After a successful setup, later calls answer at once with a null result and a null
        // error, so the app ids and env they pass are ignored.
        if (Base.isSetup()) {
            callback.onResult(id, null, null);
            return;
        }
        final Base.Environment environment;
        // The default label shares case 1, so every unknown env value falls through to STAGING.
        switch (env) {
            case 0:
                environment = Base.Environment.PRODUCT;
                break;
            case 1:
            default:
                environment = Base.Environment.STAGING;
                break;
        }

        // sContext must already be set here, because both Base.with and DekaGraph.create receive
        // it.
        Base.with(sContext)
                .plugin(Parrot.create(parrotAppId, true, true))
                .plugin(Mine.create(mineAppId))
                .plugin(Notifier.create())
                .plugin(DekaGraph.create(sContext))
                .setEnvironment(environment)
                .setDebug(env != 0)
                .create(new jp.co.cyberagent.base.Callback<Void, AsyncException>() {
                    @Override
                    public void onResult(Void result, AsyncException e) {
                        // Setup yields no value, so only the error string can be non-null.
                        callback.onResult(id, null, toJson(e));
                    }
                });
    }

    /**
     * Creates a user token from dummyUserToken. UserFilter then wraps the returned value as a map
     * under "user", and that map is serialized as the result JSON.
     */
    public static void createUserToken(final int id,
                                       String dummyUserToken,
                                       final Callback callback) {
        Parrot.to().createUserToken(dummyUserToken)
                .then(createUserFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * Reports only an error string. A successful response whose token is not valid is turned into
     * an ApiException, so the caller sees a failure instead of an empty success.
     */
    public static void checkUserToken(final int id, final Callback callback) {
        Parrot.to().checkUserToken().done(new jp.co.cyberagent.base.Callback<ParrotTokenResult, ApiException>() {
            @Override
            public void onResult(ParrotTokenResult result, ApiException e) {
                if (e == null) {
                    if (!result.isValid) {
                        // HTTP_CLIENT_TIMEOUT is 408. toJson(Exception) copies that status into
                        // code and, because "api.expired" is not "io.exception", copies the code
                        // string into message, giving code 408 with message "api.expired".
                        e = new ApiException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, "api.expired", "localhost");
                    }
                }
                callback.onResult(id, null, toJson(e));
            }
        });
    }

    /**
     * Answers synchronously from Parrot instead of through a Callback.
     */
    public static boolean deviceTokenExists() {
        return Parrot.to().isDeviceRegistered();
    }

    /**
     * Resets the token and returns the resulting user wrapped under "user", in the same way as
     * createUserToken.
     */
    public static void resetUserToken(final int id, final Callback callback) {
        Parrot.to().resetUserToken()
                .then(createUserFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * The migration response DTO is serialized unchanged, so its fields define the JSON the caller
     * reads.
     */
    public static void createUserMigration(final int id, final Callback callback) {
        Parrot.to().createMigration()
                .done(new jp.co.cyberagent.base.Callback<ParrotMigrationCreateResponse, ApiException>() {
                    @Override
                    public void onResult(ParrotMigrationCreateResponse result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * Applies a migration key and returns the resulting user wrapped by UserFilter. A null SDK
     * result stays null, so the result string is null next to whatever error is reported.
     */
    public static void applyUserMigration(final int id,
                                          String migrationKey,
                                          final Callback callback) {
        Parrot.to().applyMigration(migrationKey)
                .then(createUserFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * The SDK result here is Void, so the result string is always null and success shows only as a
     * null error. displayDialog is forwarded to Parrot as is.
     */
    public static void createAmebaMigration(final int id,
                                            String amebaUserId,
                                            boolean displayDialog,
                                            final Callback callback) {
        Parrot.to().createAmebaMigration(amebaUserId, displayDialog)
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void v, ApiException e) {
                        callback.onResult(id, null, toJson(e));
                    }
                });
    }

    /**
     * Follows the same pattern as applyUserMigration: the user that the key yields is wrapped
     * under "user".
     */
    public static void applyAmebaMigration(final int id,
                                           String migrationKey,
                                           final Callback callback) {
        Parrot.to().applyAmebaMigration(migrationKey)
                .then(createUserFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * Like createAmebaMigration, this reports only an error string, because the SDK call completes
     * with Void.
     */
    public static void createGoogleMigration(final int id,
                                             String googleUserName,
                                             boolean displayDialog,
                                             final Callback callback) {
        Parrot.to().createGoogleMigration(googleUserName, displayDialog)
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void v, ApiException e) {
                        callback.onResult(id, null, toJson(e));
                    }
                });
    }

    /**
     * The user returned for the key is wrapped by UserFilter before serialization.
     */
    public static void applyGoogleMigration(final int id,
                                            String migrationKey,
                                            final Callback callback) {
        Parrot.to().applyGoogleMigration(migrationKey)
                .then(createUserFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * Forwards googleUserId and displayDialog to Parrot. Only the error string can be non-null.
     */
    public static void createGooglePlayMigration(final int id,
                                            String googleUserId,
                                            boolean displayDialog,
                                            final Callback callback) {
        Parrot.to().createGooglePlayMigration(googleUserId, displayDialog)
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void v, ApiException e) {
                        callback.onResult(id, null, toJson(e));
                    }
                });
    }

    /**
     * The resulting user arrives under "user", as with the other apply methods.
     */
    public static void applyGooglePlayMigration(final int id,
                                            String migrationKey,
                                            final Callback callback) {
        Parrot.to().applyGooglePlayMigration(migrationKey)
                .then(createUserFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * Checks the key without applying it. Success and failure are told apart only by whether the
     * error string is null.
     */
    public static void checkGooglePlayMigration(final int id,
                                                String migrationKey,
                                                final Callback callback) {
        Parrot.to().checkGooglePlayMigration(migrationKey)
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void result, ApiException e) {
                        callback.onResult(id, null, toJson(e));
                    }
                });

    }

    /**
     * Forwards googleUserId and displayDialog to removeGooglePlayMigration and reports only an
     * error string.
     */
    public static void removeGooglePlayMigration(final int id,
                                                String googleUserId,
                                                boolean displayDialog,
                                                final Callback callback) {
        Parrot.to().removeGooglePlayMigration(googleUserId, displayDialog)
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void result, ApiException e) {
                        callback.onResult(id, null, toJson(e));
                    }
                });

    }

    /**
     * Starts a device connection with the given device id and name. The create response DTO
     * becomes the result JSON.
     */
    public static void createDeviceConnect(final int id,
            String deviceId, String deviceName,
            final Callback callback) {
        Parrot.to().createDeviceConnect(deviceId, deviceName)
                .done(new jp.co.cyberagent.base.Callback<ParrotDeviceConnectCreateResponse, ApiException>() {
                    @Override
                    public void onResult(ParrotDeviceConnectCreateResponse result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * The add response DTO is serialized unchanged as the result.
     */
    public static void addDeviceConnect(final int id, final Callback callback) {
        Parrot.to().addDeviceConnect()
                .done(new jp.co.cyberagent.base.Callback<ParrotDeviceConnectAddResponse, ApiException>() {
                    @Override
                    public void onResult(ParrotDeviceConnectAddResponse result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * toJson on a Void result is always null, so only the error string carries information.
     */
    public static void checkDeviceConnect(final int id, final Callback callback) {
        Parrot.to().checkDeviceConnect()
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * As with checkDeviceConnect, the Void result makes the result string null.
     */
    public static void checkMigrationKeyDeviceConnect(final int id, final Callback callback) {
        Parrot.to().checkMigrationKeyDeviceConnect()
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * Applies a connection by device hash and name. The apply response DTO becomes the result
     * JSON.
     */
    public static void applyDeviceConnect(final int id,
                                          String deviceHash,
                                          String deviceName,
                                          final Callback callback) {
        Parrot.to().applyDeviceConnect(deviceHash, deviceName)
                .done(new jp.co.cyberagent.base.Callback<ParrotDeviceConnectApplyResponse, ApiException>() {
                    @Override
                    public void onResult(ParrotDeviceConnectApplyResponse result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * The result is Void, so only a non-null error string signals failure.
     */
    public static void removeDeviceConnect(final int id, final Callback callback) {
        Parrot.to().removeDeviceConnect()
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * The switch response DTO is serialized as the result.
     */
    public static void switchDeviceConnect(final int id, final Callback callback) {
        Parrot.to().switchDeviceConnect()
                .done(new jp.co.cyberagent.base.Callback<ParrotSwitchConnectApplyResponse, ApiException>() {
                    @Override
                    public void onResult(ParrotSwitchConnectApplyResponse result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * Guarded by Base.isSetup, so a call made before init returns null instead of reaching
     * Parrot.to().
     */
    public static String getDeviceConnectKey() {
        if (Base.isSetup()) {
            return Parrot.to().getDeviceConnectKey();
        }
        return null;
    }

    /**
     * Does nothing before setup.
     */
    public static void removeDeviceConnectKey() {
        if (Base.isSetup()) {
            Parrot.to().removeDeviceConnectKey();
        }
    }

    /**
     * Passes the account id and password to Parrot. The Void result makes the result string null.
     */
    public static void createAccountMigration(final int id,
                                          String accountUserId,
                                          String accountPassword,
                                          final Callback callback) {
        Parrot.to().createAccountMigration(accountUserId, accountPassword)
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * Takes the same id and password pair and returns the resulting user wrapped under "user".
     */
    public static void applyAccountMigration(final int id,
                                             String accountUserId,
                                             String accountPassword,
                                             final Callback callback) {
        Parrot.to().applyAccountMigration(accountUserId, accountPassword)
                .then(createUserFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * Even this plain lookup goes through UserFilter, so the id value arrives under the "user"
     * key.
     */
    public static void getUserId(final int id, final Callback callback) {
        Parrot.to().getUserId()
                .then(createUserFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap result, ApiException e) {
                        callback.onResult(id, toJson(result), toJson(e));
                    }
                });
    }

    /**
     * Builds one action log with Mine's ActionLogBuilder, sends it, and reports only an error
     * string. contentsTxt is a JSON object with string values, and pageIdListTxt is a
     * pipe-separated list of page ids.
     */
    public static void addActionLog(final int id,
                                    String actionType,
                                    String version,
                                    String userId,
                                    boolean active,
                                    String[] categories,
                                    int dummy1,
                                    String pageIdListTxt,
                                    String contentsTxt,
                                    final Callback callback) {
        // The anonymous HashMap subclass records HashMap<String, String> as its generic
        // superclass. That gives JsonUtil a Type that keeps the type arguments, which a plain
        // HashMap.class would lose.
        Type type = new HashMap<String, String>() {
        }.getClass().getGenericSuperclass();
        Map<String, String> contentsMap = null;

        // A parse failure is swallowed, and the log is still sent without contents.
        try {
            contentsMap = (Map<String, String>) JsonUtil.toObject(contentsTxt, type);
        } catch (IOException ignore) {
            //noop
        }

        // Both a failed parse and JSON that yields null end up as an empty map, so contents never
        // receives null.
        if (contentsMap == null) {
            contentsMap = new HashMap<>();
        }

        ActionLogBuilder logBuilder = Mine.to().addActionLog();
        // Contents gets a new HashMap<String, Object> copied from the parsed string map.
        logBuilder.actionType(actionType)
                .version(version)
                .serviceUserId(userId)
                .contents(new HashMap<String, Object>(contentsMap))
                .activeUser(active);

        // A null categories array leaves the page categories unset. Otherwise they are copied into
        // a mutable ArrayList.
        if (categories != null) {
            logBuilder.pageCategories(new ArrayList(Arrays.asList(categories)));
        }

        // TextUtils.split takes a regular expression, so the pipe is escaped. For example,
        // "top|detail" adds page id "top" and then "detail". A null or empty string adds none.
        if (!TextUtils.isEmpty(pageIdListTxt)) {
            String[] pageIds = TextUtils.split(pageIdListTxt, "\\|");
            if (pageIds != null && pageIds.length > 0) {
                for (String pageId : pageIds) {
                    logBuilder.pageId(pageId);
                }
            }
        }

        // The Boolean the request returns is dropped, and only the error is passed on.
        logBuilder.build()
                .request()
                .done(new jp.co.cyberagent.base.Callback<Boolean, ApiException>() {
                    @Override
                    public void onResult(Boolean aBoolean, ApiException e) {
                        callback.onResult(id, null, toJson(e));
                    }
                });
    }

    /**
     * The activity is stored before setup runs, so sActivity is set even if setup then fails. The
     * Boolean from setup is serialized as the result.
     */
    public static void setPurchaseActivity(final int id, Activity activity, String iapId, final Callback callback) {
        sActivity = activity;
        Parrot.to().setup(activity, iapId)
                .done(new jp.co.cyberagent.base.Callback<Boolean, ApiException>() {
                    @Override
                    public void onResult(Boolean b, ApiException e) {
                        callback.onResult(id, toJson(b), toJson(e));
                    }
                });
    }

    /**
     * The product list is serialized as one JSON array.
     */
    public static void getProducts(final int id, final Callback callback) {
        Parrot.to().getProducts()
                .done(new jp.co.cyberagent.base.Callback<List<ParrotProduct>, ApiException>() {
                    @Override
                    public void onResult(List<ParrotProduct> products, ApiException e) {
                        callback.onResult(id, toJson(products), toJson(e));
                    }
                });
    }

    /**
     * Runs the billing flow for productId and, on success, consumes the purchase before answering.
     * Both SDK callbacks are posted to the stored activity's main looper.
     */
    public static void purchase(final int id,
                                final String productId,
                                String basicPurchase,
                                final Callback callback) {

        // A missing or finishing activity fails at once with the message "purchase activity is
        // invalid." and no SDK call is made.
        if (sActivity != null && !sActivity.isFinishing()) {
            Parrot.to().purchase(sActivity, productId, basicPurchase)
                    .callbackOn(new Handler(sActivity.getMainLooper()))
                    .done(new jp.co.cyberagent.base.Callback<Purchase, ApiException>() {
                        @Override
                        public void onResult(final Purchase purchase, ApiException e) {
                            // A failed purchase reports the plain error mapping, since there is no
                            // Purchase to attach.
                            if (e != null) {
                                callback.onResult(id, null, toJson(e));
                                return;
                            }
                            Parrot.to().consume(purchase)
                                    .callbackOn(new Handler(sActivity.getMainLooper()))
                                    .done(new jp.co.cyberagent.base.Callback<Boolean, ApiException>() {
                                        @Override
                                        public void onResult(Boolean b, ApiException e) {
                                            // The result is an empty map only when consume reports
                                            // true, while false or null leaves it null. A consume
                                            // error uses the purchase-aware toJson, so the error
                                            // JSON also carries the purchase's original JSON.
                                            HashMap result = null;
                                            if (b != null && b) {
                                                result = new HashMap();
                                            }
                                            callback.onResult(id, toJson(result), toJson(e, purchase));
                                        }
                                    });
                        }
                    });
            return;
        }
        callback.onResult(id, null, toJson(new Exception("purchase activity is invalid.")));
    }

    /**
     * The finally block clears sActivity even if destroy throws, so later purchase calls fail
     * fast. The exception itself still propagates.
     */
    public static void clearPurchaseActivity() {

        try {
            Parrot.to().destroy();
        } finally {
            sActivity = null;
        }
    }

    /**
     * Creates a channel with channelId in both the first and second positions, no group, and
     * Notification.VISIBILITY_PRIVATE. The result string is the channel id from Notifier, passed
     * as plain text, not JSON. Notifier takes vibration before lights, the reverse of this
     * method's parameter order.
     */
    public static void createNotificationChannel(final int id, String channelId,
                                                 int importance, String description,
                                                 boolean showBadge,
                                                 boolean enableLights, boolean enableVibration,
                                                 final Callback callback) {

        final jp.co.cyberagent.base.Callback<String, ApiException> completeCallback
                = new jp.co.cyberagent.base.Callback<String, ApiException>() {

            @Override
            public void onResult(String channelId, ApiException e) {
                callback.onResult(id, channelId, toJson(e));
            }
        };

        Notifier.to().createNotificationChannel(channelId, channelId, importance, false, description, null, null,
                android.app.Notification.VISIBILITY_PRIVATE, showBadge, enableVibration, enableLights, completeCallback);

    }

    /**
     * Passes groupId in both positions after description, and uses channelName in the second
     * position. The result string is again the raw channel id from Notifier.
     */
    public static void createNotificationChannel(final int id, String groupId, String channelId,
                                                 int importance, boolean badge,
                                                 String debugChannelId, String channelName,
                                                 String description, int vibrationPattern,
                                                 boolean vibration, boolean light, boolean sound,
                                                 final Callback callback) {
        final jp.co.cyberagent.base.Callback<String, ApiException> completeCallback
                = new jp.co.cyberagent.base.Callback<String, ApiException>() {

            @Override
            public void onResult(String channelId, ApiException e) {
                callback.onResult(id, channelId, toJson(e));
            }
        };

        Notifier.to().createNotificationChannel(channelId, channelName, importance, false,
                description, groupId, groupId, android.app.Notification.VISIBILITY_PRIVATE,
                badge, vibration, light, completeCallback);
    }

    /**
     * Schedules a notification at triggerMilliSec, taken as milliseconds since the epoch and
     * wrapped in a Date, on the default channel. The notification id that Notifier reports back is
     * serialized with toJson.
     */
    public static void registerLocalNotification(final int id, Context context, int notificationId, long triggerMilliSec, String title, String message,  int imageId, Activity activityClass, final Callback callback) {

        final jp.co.cyberagent.base.Callback<Integer, ApiException> completeCallback
                = new jp.co.cyberagent.base.Callback<Integer, ApiException>() {

            @Override
            public void onResult(Integer notificationId, ApiException e) {
                callback.onResult(id, toJson(notificationId), toJson(e));

            }
        };

        Date date = new Date(triggerMilliSec);
        Notifier.to().sendNotification(context, notificationId, date, title, message,  imageId, activityClass, NL_DEFAULT_CHANNEL_ID, completeCallback);

    }

    public static void registerLocalNotification(final int id, Context context, int notificationId, long triggerMilliSec, String title, String message, int icon, Activity activityClass, boolean disappear, boolean sound, boolean light, final Callback callback) {

        final jp.co.cyberagent.base.Callback<Integer, ApiException> completeCallback
                = new jp.co.cyberagent.base.Callback<Integer, ApiException>() {

            @Override
            public void onResult(Integer notificationId, ApiException e) {
                callback.onResult(id, toJson(notificationId), toJson(e));

            }
        };

        Date date = new Date(triggerMilliSec);
        // Also uses the default channel. It adds the sound and light flags; Notifier has no
        // counterpart for disappear (its notifications always cancel on tap).
        Notifier.to().sendNotification(context, notificationId, date, title, message, icon, activityClass, sound, light, false, NL_DEFAULT_CHANNEL_ID, completeCallback);

    }

    /**
     * Targets the given channelId instead of NL_DEFAULT_CHANNEL_ID. Otherwise it passes the same
     * sound, light and false flags as the overload above.
     */
    public static void registerLocalNotification(final int id, Context context, int notificationId, long triggerMilliSec, String title, String message, int icon, Activity activityClass, boolean disappear, boolean sound, boolean light, String channelId, final Callback callback) {

        final jp.co.cyberagent.base.Callback<Integer, ApiException> completeCallback
                = new jp.co.cyberagent.base.Callback<Integer, ApiException>() {

            @Override
            public void onResult(Integer notificationId, ApiException e) {
                callback.onResult(id, toJson(notificationId), toJson(e));

            }
        };

        Date date = new Date(triggerMilliSec);
        Notifier.to().sendNotification(context, notificationId, date, title, message, icon, activityClass, sound, light, false, channelId, completeCallback);

    }

    /**
     * For each id, cancels both the scheduled delivery and any notification already shown. A null
     * array does nothing, and sContext must have been set by setContext.
     */
    public static void cancelLocalNotifications(int[] notificationIds){
        if (notificationIds != null) {
            for(int i = 0; i<notificationIds.length; i++) {
                int notificationId = notificationIds[i];
                Notifier.to().cancelSendingNotification(sContext, notificationId);
                Notifier.to().cancelShownNotification(notificationId);
            }
        }
    }

    /**
     * Applies the same two-step cancel to a single id.
     */
    public static void cancelLocalNotification(int notificationId){
        Notifier.to().cancelSendingNotification(sContext, notificationId);
        Notifier.to().cancelShownNotification(notificationId);
    }

    /**
     * Returns null until Base has been set up.
     */
    public static String getDeviceId() {
        if (Base.isSetup()) {
            return Parrot.to().getDeviceId();
        }
        return null;
    }

    /**
     * Before setup there is no Parrot instance to ask, so this returns null.
     */
    public static String getUserToken() {
        if (Base.isSetup()) {
            return Parrot.to().getUserToken();
        }
        return null;
    }

    /**
     * Reads the advertising id from Base itself, not from Parrot, and returns null before setup.
     */
    public static String getAdvertisingId() {
        if (Base.isSetup()) {
            return Base.to().getAdvertisingId();
        }
        return null;
    }

    /**
     * Reports false before setup, the same answer as when tracking is disabled.
     */
    public static boolean isAdTrackingEnabled() {
        if (Base.isSetup()) {
            return Base.to().isAdTrackingEnabled();
        }
        return false;
    }

    /**
     * Generic factory, so the filter's input type is inferred from each chain it is attached to.
     */
    private static <T> Filter<T, HashMap> createUserFilter() {
        return new UserFilter<>();
    }

    /**
     * Wraps any non-null result in a one-entry map under "user", so callers find the user at that
     * key. A null result passes through as null.
     */
    public static class UserFilter<T> implements Filter<T, HashMap> {

        @Override
        public HashMap filter(T result) {
            if (result == null) {
                return null;
            }
            HashMap ret = new HashMap();
            ret.put("user", result);
            return ret;
        }
    }

    /**
     * null in gives null out, which callers read as "no result". Any other value goes through
     * JsonUtil.
     */
    private static String toJson(final Object object) {
        if (object == null) {
            return null;
        }
        return JsonUtil.toJson(object);
    }

    /**
     * Chosen over toJson(Object) for any Exception argument because it is more specific. For an
     * ApiException, domain comes from the domain id and code from the HTTP status, and message is
     * the error code unless the code is "io.exception", in which case the exception message is
     * used. Other exceptions fill only message.
     */
    private static String toJson(final Exception e) {
        if (e == null) {
            return null;
        }
        final BridgeException error = new BridgeException();

        if (e instanceof ApiException) {
            final ApiException ae = (ApiException) e;
            error.domain = ae.getDomainId();
            error.code = ae.getStatus();
            if ("io.exception".equals(ae.getCode())) {
                error.message = ae.getMessage();
            } else {
                error.message = ae.getCode();
            }
        } else {
            error.message = e.getMessage();
        }
        return JsonUtil.toJson(error);
    }

    /**
     * Uses the same mapping into PurchaseException and adds purchaseData, the purchase's original
     * JSON. purchase must therefore be non-null whenever e is non-null.
     */
    private static String toJson(final Exception e, Purchase purchase) {
        if (e == null) {
            return null;
        }
        final PurchaseException error = new PurchaseException();

        if (e instanceof ApiException) {
            final ApiException ae = (ApiException) e;
            error.domain = ae.getDomainId();
            error.code = ae.getStatus();
            if ("io.exception".equals(ae.getCode())) {
                error.message = ae.getMessage();
            } else {
                error.message = ae.getCode();
            }
        } else {
            error.message = e.getMessage();
        }
        error.purchaseData = purchase.getOriginalJson();
        return JsonUtil.toJson(error);
    }

    /**
     * Has an empty body.
     */
    public static void initPurchase() {
    }

    /**
     * Androidの場合はnoop.
     */
    public static void initGamePurchase() {
        // noop
    }


    /**
     * Game variant of setPurchaseActivity that shares sActivity. Its result is the list of
     * ParrotPurchaseRecovery entries from setupGame, serialized as JSON.
     */
    public static void setGamePurchaseActivity(final int id, Activity activity, String iapId, final Callback callback) {
        sActivity = activity;
        Parrot.to().setupGame(activity, iapId)
                .done(new jp.co.cyberagent.base.Callback<List<ParrotPurchaseRecovery>, ApiException>() {
                    @Override
                    public void onResult(List<ParrotPurchaseRecovery> purchase, ApiException e) {
                        callback.onResult(id, toJson(purchase), toJson(e));
                    }
                });
    }

    /**
     * The game product list is serialized as a JSON array.
     */
    public static void getGameProducts(final int id, final Callback callback) {
        Parrot.to().getGameProducts()
                .done(new jp.co.cyberagent.base.Callback<List<ParrotProduct>, ApiException>() {
                    @Override
                    public void onResult(List<ParrotProduct> products, ApiException e) {
                        callback.onResult(id, toJson(products), toJson(e));
                    }
                });
    }

    /**
     * Unlike purchase, this does not consume; that is left to consumeGame. On success it answers
     * with a ParrotPurchaseDataSignature: purchaseData is the JSON of a Purchase built from the
     * billing purchase and its product, and signature is read from that Purchase.
     */
    public static void purchaseGame(final int id,
                                    final String productId,
                                    String basicPurchase,
                                    final Callback callback) {

        if (sActivity != null && !sActivity.isFinishing()) {
            Parrot.to().purchaseGame(sActivity, productId, basicPurchase)
                    .callbackOn(new Handler(sActivity.getMainLooper()))
                    .done(new jp.co.cyberagent.base.Callback<Purchase, ApiException>() {
                        @Override
                        public void onResult(final Purchase purchase, ApiException e) {
                            if (e != null) {
                                callback.onResult(id, null, toJson(e));
                                return;
                            }
                            ParrotProduct product;
                            try {
                                // The product lookup can throw. Its error is then reported with no
                                // result, even though the purchase itself completed.
                                product = Parrot.to().getProductById(productId);
                            } catch (ApiException e1) {
                                callback.onResult(id, null, toJson(e1));
                                return;
                            }
                            jp.co.cyberagent.base.parrot.util.Purchase p = new jp.co.cyberagent.base.parrot.util.Purchase(purchase, product);
                            ParrotPurchaseDataSignature ret = new ParrotPurchaseDataSignature();
                            ret.purchaseData = toJson(p);
                            ret.signature = p.getSignature();
                            // On success the error argument is an explicit null.
                            callback.onResult(id, toJson(ret), null);
                        }
                    });
            return;
        }
        callback.onResult(id, null, toJson(new Exception("purchase activity is invalid.")));
    }

    /**
     * Same flow as the overload above, with extraData also forwarded to purchaseGame.
     */
    public static void purchaseGame(final int id,
                                    final String productId,
                                    String basicPurchase,
                                    String extraData,
                                    final Callback callback) {

        if (sActivity != null && !sActivity.isFinishing()) {
            Parrot.to().purchaseGame(sActivity, productId, basicPurchase, extraData)
                    .callbackOn(new Handler(sActivity.getMainLooper()))
                    .done(new jp.co.cyberagent.base.Callback<Purchase, ApiException>() {
                        @Override
                        public void onResult(final Purchase purchase, ApiException e) {
                            if (e != null) {
                                callback.onResult(id, null, toJson(e));
                                return;
                            }
                            ParrotProduct product;
                            try {
                                product = Parrot.to().getProductById(productId);
                            } catch (ApiException e1) {
                                callback.onResult(id, null, toJson(e1));
                                return;
                            }
                            jp.co.cyberagent.base.parrot.util.Purchase p = new jp.co.cyberagent.base.parrot.util.Purchase(purchase, product);
                            ParrotPurchaseDataSignature ret = new ParrotPurchaseDataSignature();
                            ret.purchaseData = toJson(p);
                            ret.signature = p.getSignature();
                            callback.onResult(id, toJson(ret), null);
                        }
                    });
            return;
        }
        callback.onResult(id, null, toJson(new Exception("purchase activity is invalid.")));
    }

    /**
     * basicPurchase must be JSON in the form toJson gives a parrot util Purchase, such as the
     * purchaseData that purchaseGame returns. Parse and conversion errors are reported before any
     * SDK call, and the Boolean consume outcome is returned as JSON.
     */
    public static void consumeGame(final int id,
                                   String basicPurchase,
                                   final Callback callback) {

        if (sActivity != null && !sActivity.isFinishing()) {
            jp.co.cyberagent.base.parrot.util.Purchase p = null;
            try {
                p = JsonUtil.toObject(basicPurchase, jp.co.cyberagent.base.parrot.util.Purchase.class);
            } catch (IOException e) {
                callback.onResult(id, null, toJson(e));
                return;
            }
            Purchase purchase;
            try {
                // toBillingPurchase can throw JSONException, which goes through the same error
                // path as a parse failure.
                purchase = p.toBillingPurchase();
            } catch (JSONException e) {
                callback.onResult(id, null, toJson(e));
                return;
            }
            Parrot.to().consumeGame(purchase)
                    .callbackOn(new Handler(sActivity.getMainLooper()))
                    .done(new jp.co.cyberagent.base.Callback<Boolean, ApiException>() {
                        @Override
                        public void onResult(Boolean b, ApiException e) {
                            callback.onResult(id, toJson(b), toJson(e));
                        }
                    });
            return;
        }
        callback.onResult(id, null, toJson(new Exception("purchase activity is invalid.")));
    }

    /**
     * Both purchase kinds share sActivity and Parrot, so this delegates to the same teardown.
     */
    public static void clearGamePurchaseActivity() {
        clearPurchaseActivity();
    }

    /**
     * Skipped before setup.
     */
    public static void purgeUserToken() {
        if (Base.isSetup()) {
            Parrot.to().purgeUserTokenFromMemory();
        }
    }

    /**
     * Registration goes through registerDeviceIfNeeded. The Boolean outcome is dropped, and only
     * an error string is reported.
     */
    public static void registerDevice(final int id, final Callback callback) {

        Parrot.to().registerDeviceIfNeeded()
                .done(new jp.co.cyberagent.base.Callback<Boolean, AsyncException>() {
                    @Override
                    public void onResult(Boolean v, AsyncException e) {
                        callback.onResult(id, null, toJson(e));

                    }
                });
    }

    /**
     * Goes through updateDeviceIfNeeded. As with registerDevice, only the error string can be
     * non-null.
     */
    public static void updateDevice(final int id, final Callback callback) {

        Parrot.to().updateDeviceIfNeeded()
                .done(new jp.co.cyberagent.base.Callback<Void, AsyncException>() {
                    @Override
                    public void onResult(Void v, AsyncException e) {
                        callback.onResult(id, null, toJson(e));
                    }
                });
    }
}

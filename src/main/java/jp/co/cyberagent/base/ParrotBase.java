/*
 * Registers this device with the server and keeps a device record and a user token, both in memory
 * and through a persister. It also wraps the account-migration and device-connect endpoints as
 * Async chains. onStart first loads the device and then the token, because the old-Parrot token
 * migration needs the loaded device. It then marks old data as migrated and either registers the
 * device or sends an update. Most calls that need a user token start with getFreshUserToken, which
 * checks the stored token and resets it when the server answers 408. Responses that carry a user
 * replace the stored token, and in the Async methods a failed local save becomes a 500
 * "io.exception" rejection.
 */
package jp.co.cyberagent.base;

import android.content.Context;
import android.os.Build;

import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.api.ApiCallback;
import jp.co.cyberagent.base.api.ApiEndpoint;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.api.ApiFilter;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.async.BiFilter;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.dto.ParrotAccountMigrationApply;
import jp.co.cyberagent.base.dto.ParrotAccountMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotAccountMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotAmebaMigrationApply;
import jp.co.cyberagent.base.dto.ParrotAmebaMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotAmebaMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotApplicationCheck;
import jp.co.cyberagent.base.dto.ParrotApplicationCreate;
import jp.co.cyberagent.base.dto.ParrotApplicationCreateResponse;
import jp.co.cyberagent.base.dto.ParrotApplicationReset;
import jp.co.cyberagent.base.dto.ParrotApplicationResetResponse;
import jp.co.cyberagent.base.dto.ParrotDevice;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectAdd;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectAddResponse;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectApply;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectApplyResponse;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectCheck;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectCreate;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectCreateResponse;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectRemove;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectSwitch;
import jp.co.cyberagent.base.dto.ParrotDeviceRegister;
import jp.co.cyberagent.base.dto.ParrotDeviceUpdate;
import jp.co.cyberagent.base.dto.ParrotGoogleMigrationApply;
import jp.co.cyberagent.base.dto.ParrotGoogleMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotGoogleMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationApply;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationCheck;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationRemove;
import jp.co.cyberagent.base.dto.ParrotLog;
import jp.co.cyberagent.base.dto.ParrotMigrationApply;
import jp.co.cyberagent.base.dto.ParrotMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotMigrationCreateResponse;
import jp.co.cyberagent.base.dto.ParrotRegisterResponse;
import jp.co.cyberagent.base.dto.ParrotSwitchConnectApplyResponse;
import jp.co.cyberagent.base.dto.ParrotTokenResult;
import jp.co.cyberagent.base.dto.ParrotUserId;
import jp.co.cyberagent.base.dto.ParrotUserMigrationApply;
import jp.co.cyberagent.base.dto.ParrotUserMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotUserMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotUserMigrationCreateResponse;
import jp.co.cyberagent.base.dto.ParrotUserToken;
import jp.co.cyberagent.base.dto.ParrotUserTokenValidatable;
import jp.co.cyberagent.base.plugin.ParrotInterface;
import jp.co.cyberagent.base.util.BLog;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The device and token live in static fields, so every ParrotBase instance in the process reads
 * and overwrites the same pair. The network work goes through mApi, and persistence goes through
 * mPersister, apart from the device-connect key and the device info, which go through
 * BaseSharedPreferences.
 */
public class ParrotBase extends Plugin implements ParrotInterface {

    private static final String TAG = "ParrotBase";

    /**
     * Sent as the first argument of every mApi call, through getAppId(). The constructor also uses
     * it to key the default persister.
     */
    private final String mAppId;

    /**
     * Built in the constructor and replaceable through setApi. Every endpoint call in this class
     * goes through this field, so a replacement also changes the calls already chained later.
     */
    private ParrotBaseApi mApi;

    /**
     * Null until onStart copies it from Base. Only createUserToken reads it, writing it into the
     * client log as ad_id.
     */
    private String mAdId;

    /**
     * The constructor replaces a null argument with a ParrotPersisterImpl. setPersister does no
     * such replacement, so it can leave this null.
     */
    private ParrotPersister mPersister;
    /**
     * When true, loadDevice and loadUserToken first try the old-Parrot migration, as long as the
     * stored migration flag is still unset.
     */
    private final boolean mEnabledOldParrotMigration;
    /**
     * When true, onStart resolves right after loading and never registers or updates the device. A
     * caller must then run registerDeviceIfNeeded itself.
     */
    private boolean mSkipInitialCheckDevice;

    /**
     * Shared by all instances because it is static. It is null until a load or a registration
     * succeeds, and purgeDeviceFromMemory can clear it again.
     */
    private static ParrotDevice mDevice;
    /**
     * Static like mDevice. A null value means no token exists yet: isUserTokenCreated and
     * getUserToken are both derived from it.
     */
    private static ParrotUserToken mUserToken;

    /**
     * Only stores the settings. Nothing is loaded and no request is sent until onStart runs.
     */
    protected ParrotBase(String appId, ParrotPersister persister, boolean enableOpm, boolean skipInitialCheckDevice) {
        mAppId = appId;
        mApi = new ParrotBaseApi();
        mPersister = persister;
        mEnabledOldParrotMigration = enableOpm;
        // Example: create("app") reaches this point with a null persister and gets
        // ParrotPersisterImpl("app"), so each app id has its own storage.
        if (mPersister == null) {
            mPersister = new ParrotPersisterImpl(appId);
        }

        mSkipInitialCheckDevice = skipInitialCheckDevice;
    }

    /**
     * まずはこのstatic factory method経由でインスタンスを生成します.
     *
     * @return この関数で{@link Parrot#start(Plugin)}してください.
     */
    public static ParrotBase create(String appId) {
        // Old-Parrot migration is off and the initial device check is on.
        return create(appId, false);
    }

    public static ParrotBase create(String appId, boolean enabledOldParrotMigration) {
        // The null persister is replaced by the default in the constructor, and the initial device
        // check stays on.
        return create(appId, null, enabledOldParrotMigration, false);
    }

    /**
     * Package-private so a persister can be injected. The initial device check always runs here.
     */
    static ParrotBase create(String appId, ParrotPersister persister, boolean enabledOldParrotMigration) {
        return new ParrotBase(appId, persister, enabledOldParrotMigration, false);
    }

    /**
     * The only factory that can set skipInitialCheckDevice.
     */
    static ParrotBase create(String appId, ParrotPersister persister, boolean enabledOldParrotMigration, boolean skipInitialCheckDevice) {
        return new ParrotBase(appId, persister, enabledOldParrotMigration, skipInitialCheckDevice);
    }

    /**
     * 登録済みのParrotBaseインスタンスを取得する
     *
     * @return ParrotBaseのインスタンス
     */
    public static ParrotBase to() {
        return getPlugin(ParrotBase.class);
    }

    /**
     * Start sequence: prepare the persister, capture the ad id, load the device and then the
     * token, mark old data as migrated, and then register or update. An IOException that escapes
     * either load rejects with 500 before the migration flag is written, so the old-data paths are
     * tried again on the next start.
     */
    @Override
    protected Async<Void, AsyncException> onStart(final Context context, final Base base) {
        // Runs before any load because both loaders below read through the persister.
        mPersister.onCreate(context, base);
        mAdId = base.getAdvertisingId();

        try {
            // The device must be loaded before the token, since loadUserToken passes mDevice to
            // migrateTokenFromOldParrot.
            mDevice = loadDevice();
            mUserToken = loadUserToken();
        } catch (IOException e) {
            return Async.reject(new ApiException(500, "io.exception",
                    "localhost", e));
        }

        // 全てのloadが終わったタイミングでマイグレーション済みにする
        BaseSharedPreferences.to(getContext()).putOldParrotMigration();

        // With the skip flag set, the device may stay unregistered and the device info unchecked
        // until the caller acts.
        if (!mSkipInitialCheckDevice) {
            return registerDeviceIfNeeded()
                    .then(new BiFilter<Boolean, AsyncException, Async<Void, AsyncException>>() {
                        @Override
                        public Async<Void, AsyncException> filter(Boolean success, AsyncException exception) {
                            // true means the device was just registered, so the start ends without
                            // an update check. false means it was already registered, so the
                            // current DeviceInfo is compared with the saved one. Example: on a
                            // first launch no device is stored, registration succeeds and the
                            // start resolves. On a later launch the device loads, the result is
                            // false, and updateDeviceIfNeeded runs.
                            if (exception != null) {
                                return Async.reject(exception);
                            } else if (success) {
                                return Async.resolveVoid();
                            }

                            return updateDeviceIfNeeded(context, base);
                        }
                    });
        } else {
            return Async.resolveVoid();
        }
    }

    /**
     * デバイス登録が必要かどうかを判定し、
     * <ul>
     *     <li>すでに登録済みの場合はfalseで解決、</li>
     *     <li>新規作成された場合はtrueで解決</li>
     * </ul>
     *
     * @return 成功の場合は、{@code true}で解決
     */
    public Async<Boolean, AsyncException> registerDeviceIfNeeded() {
        // Registered means mDevice is non-null and valid. When that holds, the result is false at
        // once with no request. Otherwise registerDevice runs, and its ApiException becomes the
        // rejection.
        if (!isDeviceRegistered()) {
            return registerDevice()
                    .then(new BiFilter<ParrotDevice, ApiException, Async<Boolean, AsyncException>>() {
                        @Override
                        public Async<Boolean, AsyncException> filter(final ParrotDevice device, ApiException exception) {
                            if (exception != null) {
                                return Async.reject(exception);
                            }

                            // Resolves true only after registerDevice has already saved the new
                            // device and set it in memory.
                            return Async.resolve(true);
                        }
                    });
        }

        return Async.resolve(false);
    }

    /**
     * update API callをする
     *
     * @return 成功かどうかを表すAsync
     */
    public Async<Void, AsyncException> updateDeviceIfNeeded() {
        final Context context = getContext();
        Base base = getBase();
        return updateDeviceIfNeeded(context, base);
    }

    /**
     * An update is sent only when the current DeviceInfo differs from the last one saved and a
     * user token exists, since the update request carries the token. If there is no change or no
     * token, it resolves at once without a request.
     */
    private Async<Void, AsyncException> updateDeviceIfNeeded(final Context context, final Base base) {
        final DeviceInfo info = DeviceInfo.getCurrentInfo();
        if (isChangedDeviceInfo(info) && isUserTokenCreated()) {
            // getFreshUserToken may replace mUserToken through a reset. updateDevice then reads
            // getUserToken() itself, so it sends the refreshed token rather than this step's
            // argument.
            return getFreshUserToken()
                    .then(new AsyncFilter<ParrotUserToken, Void, ApiException>() {
                        @Override
                        public Async<Void, ApiException> filter(ParrotUserToken token) {
                            return updateDevice(info);
                        }
                    })
                    .then(new BiFilter<Void, ApiException, Async<Void, AsyncException>>() {
                        @Override
                        public Async<Void, AsyncException> filter(Void aVoid, ApiException exception) {
                            // Any failure in the token check, reset or update ends the chain here
                            // as a rejection, and nothing is saved to device info.
                            if (exception != null) {
                                return Async.reject(exception);
                            }

                            // After a successful update the whole start sequence runs again: the
                            // persister is prepared and the device and token are reloaded.
                            // updateDevice has already saved the new info, which the repeated
                            // change check compares against.
                            return onStart(context, base);
                        }
                    });
        }

        return Async.resolveVoid();
    }

    /**
     * アプリケーション固有のアプリケーションIDを取得します
     *
     * @return アプリケーションID
     */
    @Override
    public String getAppId() {
        return mAppId;
    }

    /**
     * The device is saved before it is assigned. If the save throws, mDevice keeps its previous
     * value and the caller sees the IOException.
     */
    void onRegisterDevice(ParrotDevice device) throws IOException {
        mPersister.saveDevice(device);
        mDevice = device;
    }

    /**
     * Uses the same save-then-assign order. A failed save leaves the old token in memory.
     */
    void onCreateUserToken(ParrotUserToken userToken) throws IOException {
        mPersister.saveUserToken(userToken);
        mUserToken = userToken;
    }

    /**
     * Identical to onCreateUserToken; the reset paths call this one.
     */
    void onResetUserToken(ParrotUserToken userToken) throws IOException {
        mPersister.saveUserToken(userToken);
        mUserToken = userToken;
    }

    /**
     * Sources are tried in this order: old-Parrot migration (only when enabled and not yet
     * marked), internal storage, external storage, and finally the old-version migration. The
     * first non-null result wins. A null return means no device was found anywhere, and
     * registerDeviceIfNeeded will then register a new one.
     */
    protected ParrotDevice loadDevice() throws IOException {

        ParrotDevice ret = null;

        if (mEnabledOldParrotMigration) {
            // Once onStart has written the migration flag, this branch is skipped on later starts
            // even if it found nothing.
            if (!BaseSharedPreferences.to(getContext()).getOldParrotMigration()) {

                try {

                    ret = mPersister.migrateDeviceFromOldParrot();

                } catch (IOException e) {
                    // A failed old-Parrot migration is only logged and falls through to the
                    // regular sources.
                    BLog.d(TAG, e);
                }

                if (ret != null) {
                    return ret;
                }

            }

        }

        try {
            // Only FileNotFoundException is caught here. Any other IOException leaves loadDevice
            // and makes onStart reject with 500.
            ret = mPersister.loadInternalDevice();
        } catch (FileNotFoundException e) {
            BLog.d(TAG, e);
        }

        if (ret != null) {
            return ret;
        }

        try {
            // External storage is read only when the internal copy is missing or null.
            ret = mPersister.loadExternalDevice();

            if (ret != null) {
                // 次回からは内部ストレージを読み込むためコピーしておく
                mPersister.copyFromExternalToInternal();
                return ret;
            }
        } catch (IOException e) {
            BLog.d(TAG, e);
        }

        try {
            // Last source. Its IOException is logged and the method returns whatever ret holds at
            // this point.
            ret = mPersister.migrateDeviceFromOldVersion();
        } catch (IOException e) {
            BLog.d(TAG, e);
        }

        return ret;
    }

    /**
     * @return デバイス登録が完了しているかどうか。正常終了時は true
     */
    public boolean isDeviceRegistered() {
        // Reads the static field once into a local, so the null check and isValid see the same
        // object even if another path reassigns mDevice meanwhile.
        ParrotDevice device = mDevice;
        return device != null && device.isValid();
    }

    /**
     * Follows the same pattern as loadDevice, but there is no external-storage step. The
     * old-Parrot migration depends on mDevice, which onStart has loaded just before.
     */
    protected ParrotUserToken loadUserToken() throws IOException {

        ParrotUserToken ret = null;

        if (mEnabledOldParrotMigration) {

            if (!BaseSharedPreferences.to(getContext()).getOldParrotMigration()) {

                try {

                    ret = mPersister.migrateTokenFromOldParrot(mDevice);

                } catch (IOException e) {
                    BLog.d(TAG, e);
                }

                if (ret != null) {
                    return ret;
                }

            }

        }

        try {
            // As in loadDevice, only a missing file is tolerated here. Other IOExceptions leave
            // the method.
            ret = mPersister.loadUserToken();
        } catch (FileNotFoundException e) {
            BLog.d(TAG, e);
        }

        if (ret != null) {
            return ret;
        }

        try {
            // Reached only when the persister returned no token. A null result leaves the app
            // without a token until createUserToken or a migration apply sets one.
            ret = mPersister.migrateTokenFromOldVersion();
        } catch (IOException e) {
            BLog.d(TAG, e);
        }

        return ret;
    }

    /**
     * デバイス登録済みの場合にデバイスIDを取得します.
     * （この関数はデバイス登録済みでない場合はnullを返します)
     *
     * @return デバイスID
     */
    @Override
    public String getDeviceId() {
        // Null before a load or registration succeeds, or after purgeDeviceFromMemory.
        ParrotDevice device = mDevice;
        return device == null ? null : device.id;
    }

    public String getUserToken() {
        ParrotUserToken userToken = mUserToken;
        // Reads the static field once, so the null check and the token read use the same object.
        return userToken == null ? null : userToken.token;
    }

    /**
     * 期限切れもリセットを行った上で最新のトークンを取得する.
     *
     * @return 更新されたuser token
     */
    public Async<ParrotUserToken, ApiException> getFreshUserToken() {
        // checkUserToken rejects with 401 when the device or token is missing, and other server
        // errors pass through as rejections. A valid result resolves with the current in-memory
        // token. An invalid one (the server answered 408) triggers resetUserToken, which saves and
        // resolves a new token.
        return checkUserToken()
                .then(new AsyncFilter<ParrotTokenResult, ParrotUserToken, ApiException>() {
                    @Override
                    public Async<ParrotUserToken, ApiException> filter(ParrotTokenResult validatedToken) {
                        if (validatedToken.isValid) {
                            // Resolves with mUserToken as it is when this filter runs, not with a
                            // copy taken before the check.
                            return Async.resolve(mUserToken);
                        }
                        return resetUserToken();
                    }
                });
    }

    protected boolean isUserTokenCreated() {
        // Only tests for a non-null token string. It does not ask the server whether the token is
        // still valid.
        return getUserToken() != null;
    }

    protected ParrotDevice getDevice() {
        return mDevice;
    }

    protected ParrotBaseApi getApi() {
        return mApi;
    }

    @SuppressWarnings("unused")
    protected void setApi(ApiEndpoint apiEndpoint) {
        // Any endpoint that is not a ParrotBaseApi throws ClassCastException here.
        mApi = (ParrotBaseApi) apiEndpoint;
    }

    @SuppressWarnings("UnusedDeclaration")
    ParrotPersister getPersister() {
        return mPersister;
    }

    @SuppressWarnings("unused")
    void setPersister(ParrotPersister persister) {
        // Accepts null without the fallback the constructor applies.
        mPersister = persister;
    }

    /**
     * デバイス登録 API
     */
    public Async<ParrotDevice, ApiException> registerDevice() {

        // Needs no device and no token beforehand. The payload is the client log with the IP
        // address, the Build model name, and the OS release labelled "Android".
        ParrotDeviceRegister parrotDeviceRegister = new ParrotDeviceRegister();
        parrotDeviceRegister.log = createClientLog();
        parrotDeviceRegister.device.model.name = Build.MODEL;
        parrotDeviceRegister.device.os.version = Build.VERSION.RELEASE;
        parrotDeviceRegister.device.os.name = "Android";

        return ApiAsync.when(mApi.deviceRegister(getAppId(), parrotDeviceRegister))
                .then(new AsyncFilter<ParrotRegisterResponse, ParrotDevice, ApiException>() {

                    @Override
                    public Async<ParrotDevice, ApiException> filter(ParrotRegisterResponse response) {

                        // The device is saved before the promise resolves. If the save fails the
                        // chain rejects with 500, even though the server has already registered
                        // the device, and mDevice is left unchanged.
                        try {
                            onRegisterDevice(response.device);
                        } catch (IOException e) {
                            return Async.reject(new ApiException(500, "io.exception",
                                    "localhost", e));
                        }

                        return Async.resolve(response.device);
                    }
                });
    }

    private boolean isChangedDeviceInfo(DeviceInfo info) {
        // Example: on the first run no info is stored, oldInfo is null, and the result is true.
        // Once updateDevice has stored an equal info, the result is false.
        DeviceInfo oldInfo = BaseSharedPreferences.to(getContext()).getDeviceInfo();
        return oldInfo == null || !oldInfo.equals(info);
    }

    /**
     * The token comes from getUserToken() at call time. The model and OS come from the given
     * DeviceInfo rather than from Build.
     */
    private Async<Void, ApiException> updateDevice(final DeviceInfo info) {
        final ParrotDeviceUpdate parrotDeviceUpdate = new ParrotDeviceUpdate();
        parrotDeviceUpdate.user.token = getUserToken();
        parrotDeviceUpdate.device.model.name = info.modelName;
        parrotDeviceUpdate.device.os.version = info.osVersion;
        parrotDeviceUpdate.device.os.name = info.osName;

        return ApiAsync.when(mApi.deviceUpdate(getAppId(), getDevice(), parrotDeviceUpdate))
                .then(new AsyncFilter<Void, Void, ApiException>() {

                    @Override
                    public Async<Void, ApiException> filter(Void response) {
                        BLog.v(TAG, "Update device:version=%s, name=%s", info.osVersion, info.modelName);
                        // The info is stored only after the server accepts the update, so a failed
                        // update is tried again on the next change check.
                        BaseSharedPreferences.to(getContext()).putDeviceInfo(info);
                        return Async.resolveVoid();
                    }
                });
    }

    /**
     * アプリケーション登録
     *
     * @return ユーザトークン
     */
    public Async<ParrotUserToken, ApiException> createUserToken(String frmId) {
        // A device is required. When a token already exists it is returned without a request, so
        // frmId is ignored in that case.
        if (!isDeviceRegistered()) {
            return rejectOnEmptyDevice();
        }

        if (isUserTokenCreated()) {
            return Async.resolve(mUserToken);
        }

        ParrotApplicationCreate parrotApplicationCreate = new ParrotApplicationCreate();
        parrotApplicationCreate.log = createClientLog();
        // mAdId is whatever onStart captured, and it is null if onStart has not run.
        parrotApplicationCreate.log.common.ad_id = mAdId;
        parrotApplicationCreate.log.common.frm_id = frmId;

        return ApiAsync.when(mApi.applicationCreate(getAppId(), getDevice(), parrotApplicationCreate))
                .then(new AsyncFilter<ParrotApplicationCreateResponse, ParrotUserToken,
                        ApiException>() {
                    @Override
                    public Async<ParrotUserToken, ApiException> filter(ParrotApplicationCreateResponse response) {

                        ParrotUserToken userToken = null;

                        // A null or invalid response resolves with null and saves nothing.
                        // Example: if the server returns a body that fails isValid(), the caller
                        // receives null and isUserTokenCreated() stays false.
                        if (response != null && response.isValid()) {
                            userToken = response.user;
                        }

                        if (userToken != null) {

                            try {
                                // If the save fails, the chain rejects with 500 and the token is
                                // not kept in memory either.
                                onCreateUserToken(userToken);
                            } catch (IOException e) {
                                return Async.reject(new ApiException(500, "io.exception",
                                        "localhost", e));
                            }
                        }

                        return Async.resolve(userToken);
                    }
                });

    }

    /**
     * アプリケーションチェック
     *
     * @return トークンの有効性
     */
    public Async<ParrotTokenResult, ApiException> checkUserToken() {
        // Missing state is reported as a 401 rejection without sending a request:
        // "api.device.empty" first, then "api.token.empty".
        if (!isDeviceRegistered()) {
            return rejectOnEmptyDevice();
        }

        if (!isUserTokenCreated()) {
            return rejectOnEmptyUserToken();
        }

        ParrotApplicationCheck parrotApplicationCheck = new ParrotApplicationCheck();
        parrotApplicationCheck.user.token = getUserToken();

        // Any successful response counts as a valid token; the body is not read.
        return ApiAsync.when(mApi.applicationCheck(getAppId(), getDevice(), parrotApplicationCheck))
                .then(new ApiFilter<Void, ParrotTokenResult>() {
                    @Override
                    public ParrotTokenResult filter(Response response, Void aVoid) {
                        return new ParrotTokenResult(true);
                    }
                })
                .then(new BiFilter<ParrotTokenResult, ApiException, Async<ParrotTokenResult, ApiException>>() {
                    @Override
                    public Async<ParrotTokenResult, ApiException> filter(ParrotTokenResult parrotTokenResult, ApiException exception) {
                        // A non-null result means the request succeeded. A 408 status is turned
                        // into an invalid-token result, so getFreshUserToken resets the token
                        // instead of failing. Every other error status is rejected as it is.
                        if (parrotTokenResult != null) {
                            return Async.resolve(parrotTokenResult);
                        } else if (exception.getStatus() == 408) {
                            return Async.resolve(new ParrotTokenResult(false));
                        }

                        return Async.reject(exception);
                    }
                });
    }

    /**
     * アプリケーションリセット
     *
     * @param callback ユーザトークンを受け取るcallback
     * @deprecated use {@link #resetUserToken()}
     */
    @Deprecated
    public void resetUserToken(final Callback<String, ApiException> callback) {
        // The precondition errors reach the callback instead of a rejection, and the method then
        // returns without a request.
        if (!isDeviceRegistered()) {
            callbackOnEmptyDevice(callback);
            return;
        }

        if (!isUserTokenCreated()) {
            callbackOnEmptyUserToken(callback);
            return;
        }

        ParrotApplicationReset parrotApplicationReset = new ParrotApplicationReset();
        parrotApplicationReset.user.token = getUserToken();

        mApi.applicationReset(getAppId(), getDevice(), parrotApplicationReset)
                .executeAsync(new ApiCallback<ParrotApplicationResetResponse>() {
                    @Override
                    public void onResponse(Request request, Response response,
                                           Either<ParrotApplicationResetResponse, ApiException> result) {
                        // On success the new token is saved. A failed save is only logged, so the
                        // callback still receives the new token string while mUserToken keeps the
                        // old token.
                        if (result.isRight()) {
                            try {
                                onResetUserToken(result.right().user);
                            } catch (IOException e) {
                                BLog.d(TAG, e);
                            }
                        }

                        // 互換性のため、String全体のcallbackに変換する
                        Either<String, ApiException> tokenResult =
                                result.mapRight(ParrotUserTokenValidatable.toTokenString());

                        // In this Either the right side holds the response and the left side holds
                        // the ApiException.
                        Plugin.callback(callback, tokenResult);
                    }
                });

    }

    /**
     * アプリケーションリセット
     *
     * @return ユーザトークン
     */
    public Async<ParrotUserToken, ApiException> resetUserToken() {
        // Has the same preconditions and 401 errors as checkUserToken.
        if (!isDeviceRegistered()) {
            return rejectOnEmptyDevice();
        }

        if (!isUserTokenCreated()) {
            return rejectOnEmptyUserToken();
        }

        ParrotApplicationReset parrotApplicationReset = new ParrotApplicationReset();
        parrotApplicationReset.user.token = getUserToken();

        return ApiAsync.when(mApi.applicationReset(getAppId(), getDevice(), parrotApplicationReset))
                .then(new AsyncFilter<ParrotApplicationResetResponse, ParrotUserToken,
                        ApiException>() {

                    @Override
                    public Async<ParrotUserToken, ApiException> filter(ParrotApplicationResetResponse response) {
                        try {
                            // The new token is saved and assigned before resolving. A failed save
                            // rejects with 500 and leaves the old token in memory.
                            onResetUserToken(response.user);
                        } catch (IOException e) {
                            return Async.reject(new ApiException(500, "io.exception",
                                    "localhost", e));
                        }
                        return Async.resolve(response.user);
                    }
                });

    }

    /**
     * Builds a 401 "api.token.empty" error on the left side, which carries the ApiException, and
     * hands it to the callback.
     */
    protected <T> void callbackOnEmptyUserToken(Callback<T, ApiException> callback) {
        BLog.d(TAG, "User token not found");
        Either<T, ApiException> result = Either.left(new ParrotException(
                401, "api.token.empty", "localhost"));
        callback(callback, result);
    }

    /**
     * Like the method above, but with the "api.device.empty" code.
     */
    protected <T> void callbackOnEmptyDevice(Callback<T, ApiException> callback) {
        BLog.d(TAG, "Device not found");

        Either<T, ApiException> result = Either.left(new ParrotException(401, "api.device.empty",
                "localhost"));
        callback(callback, result);
    }

    protected <T> Async<T, ApiException> rejectOnEmptyUserToken() {
        return rejectOn("api.token.empty", "User token not found");
    }

    protected <T> Async<T, ApiException> rejectOnEmptyDevice() {
        return rejectOn("api.device.empty", "Device not found");
    }

    /**
     * Shared by both reject helpers: it logs the message and rejects with a 401 ParrotException
     * whose code is apiCode. T is free, so any Async result type can return it.
     */
    private <T> Async<T, ApiException> rejectOn(String apiCode, String logMessage) {
        BLog.d(TAG, logMessage);
        return Async.reject(new ParrotException(401, apiCode, "localhost"));
    }

    private ParrotLog createClientLog() {

        ParrotLog parrotLog = new ParrotLog();
        // The client IP is taken from IpUtil over every IpAddressType value. Every request that
        // sends a client log includes it.
        parrotLog.common.client_ip = IpUtil.getIpAddress(IpUtil.IpAddressType.values());

        return parrotLog;
    }

    //== bellow is migration api usage == //

    /**
     * ParrotMigrationモデルでマイグレーションの準備をして、マイグレーショントークンの発行APIをコールする.
     *
     * @return 有効期限付きのマイグレーショントークン・APIのステータス
     * @see jp.co.cyberagent.base.dto.ParrotMigrationCreate
     * @see jp.co.cyberagent.base.dto.ParrotMigrationCreateResponse
     */
    public Async<ParrotMigrationCreateResponse, ApiException> createMigration() {
        // The token is validated or reset first. The migration token is issued for the user token
        // that comes out of that step.
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, ParrotMigrationCreateResponse, ApiException>() {
                    @Override
                    public Async<ParrotMigrationCreateResponse, ApiException> filter(ParrotUserToken validatedToken) {

                        ParrotMigrationCreate parrotMigrationCreate = new ParrotMigrationCreate();
                        parrotMigrationCreate.user.token = validatedToken.token;

                        return ApiAsync.when(mApi.migrationCreate(getAppId(), getDevice(), parrotMigrationCreate));
                    }
                });
    }

    /**
     * ParrotMigrationApplyモデルでマイグレーションを適用する.
     *
     * @param migrationToken 有効期限付きのトークン
     * @return マイグレーションされたユーザートークン
     * @see jp.co.cyberagent.base.dto.ParrotMigrationApply
     * @see jp.co.cyberagent.base.dto.ParrotMigrationApplyResponse
     */
    public Async<ParrotUserToken, ApiException> applyMigration(final String migrationToken) {
        // The fresh token serves only as a precondition here. The apply request carries the
        // migration token and the client log, not the user token.
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, ParrotMigrationApplyResponse, ApiException>() {
                    @Override
                    public Async<ParrotMigrationApplyResponse, ApiException> filter(ParrotUserToken token) {

                        ParrotMigrationApply parrotMigrationApply = new ParrotMigrationApply();
                        parrotMigrationApply.log = createClientLog();
                        parrotMigrationApply.migration.token = migrationToken;

                        return ApiAsync.when(mApi.migrationApply(getAppId(), getDevice(), parrotMigrationApply));
                    }
                })

                .then(new AsyncFilter<ParrotMigrationApplyResponse, ParrotUserToken, ApiException>() {
                    @Override
                    public Async<ParrotUserToken, ApiException> filter(ParrotMigrationApplyResponse applyResponse) {
                        try {
                            // The user returned by the server replaces the stored token, so after
                            // a successful apply this device acts as the migrated account. A
                            // failed save rejects with 500.
                            onCreateUserToken(applyResponse.user);
                        } catch (IOException e) {
                            return Async.reject(new ApiException(500, "io.exception",
                                    "localhost", e));
                        }

                        return Async.resolve(applyResponse.user);
                    }
                });

    }

    /**
     * マイグレーショントークンの発行APIをコールする（uidバージョン）.
     *
     * @return UID付きのマイグレーショントークン・APIのステータス
     * @see jp.co.cyberagent.base.dto.ParrotUserMigrationCreate
     * @see jp.co.cyberagent.base.dto.ParrotUserMigrationCreateResponse
     */
    @SuppressWarnings("unused")
    @Deprecated
    public Async<ParrotUserMigrationCreateResponse, ApiException> createUserMigration() {
        // Works like createMigration but calls the uid variant of the endpoint. getUserId depends
        // on its response carrying user.uid.
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, ParrotUserMigrationCreateResponse, ApiException>() {
                    @Override
                    public Async<ParrotUserMigrationCreateResponse, ApiException> filter(ParrotUserToken validatedToken) {

                        ParrotUserMigrationCreate parrotMigrationCreate = new ParrotUserMigrationCreate();
                        parrotMigrationCreate.user.token = validatedToken.token;

                        return ApiAsync.when(mApi.migrationUserCreate(getAppId(), getDevice(), parrotMigrationCreate));
                    }
                });
    }

    /**
     * マイグレーションを適用する（uidバージョン）.
     *
     * @param uid             ParrotAppで定義されているuid
     * @param migrationToken: 有効期限付きのトークン
     * @return マイグレーションされたユーザートークン
     * @see jp.co.cyberagent.base.dto.ParrotUserMigrationApply
     * @see jp.co.cyberagent.base.dto.ParrotUserMigrationApplyResponse
     */
    @SuppressWarnings("unused")
    @Deprecated
    public Async<ParrotUserToken, ApiException> applyUserMigration(String uid,
                                                                   String migrationToken) {

        // Only a registered device is required, because a successful apply supplies the user
        // token.
        if (!isDeviceRegistered()) {
            return rejectOnEmptyDevice();
        }

        ParrotUserMigrationApply parrotMigrationApply = new ParrotUserMigrationApply();

        parrotMigrationApply.log = createClientLog();
        parrotMigrationApply.user.uid = uid;
        parrotMigrationApply.migration.token = migrationToken;

        return ApiAsync.when(mApi.migrationUserApply(getAppId(), getDevice(), parrotMigrationApply))
                .then(new AsyncFilter<ParrotUserMigrationApplyResponse, ParrotUserToken, ApiException>() {
                    @Override
                    public Async<ParrotUserToken, ApiException> filter(ParrotUserMigrationApplyResponse applyResponse) {
                        try {
                            // Saves the returned user the same way as applyMigration and rejects
                            // with 500 if the save fails.
                            onCreateUserToken(applyResponse.user);
                        } catch (IOException e) {
                            return Async.reject(new ApiException(500, "io.exception",
                                    "localhost", e));
                        }

                        return Async.resolve(applyResponse.user);
                    }
                });
    }

    /**
     * Ameba IDマイグレーション
     * 有効期限付きのトークン・APIのステータス
     *
     * @param encryptedAsIdHex 暗号化済み asIDのhex文字列
     * @see jp.co.cyberagent.base.dto.ParrotAmebaMigrationCreate
     */
    public Async<Void, ApiException> createAmebaMigration(final String encryptedAsIdHex, final boolean overwrite) {
        // Resolves with Void once the server accepts. The encrypted id and the overwrite flag are
        // sent exactly as given.
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, Void, ApiException>() {
                    @Override
                    public Async<Void, ApiException> filter(ParrotUserToken token) {

                        ParrotAmebaMigrationCreate parrotMigrationCreate = new ParrotAmebaMigrationCreate();
                        parrotMigrationCreate.user.token = token.token;
                        parrotMigrationCreate.migration.ameba = encryptedAsIdHex;
                        parrotMigrationCreate.migration.overwrite = overwrite;

                        return ApiAsync.when(mApi.migrationAmebaCreate(getAppId(), getDevice(), parrotMigrationCreate));
                    }
                });
    }

    /**
     * Ameba IDマイグレーション
     *
     * @param encryptedAsIdHex 暗号化済み asIDのhex文字列
     * @return トークンを含む ParrotUserToken
     * @see jp.co.cyberagent.base.dto.ParrotAmebaMigrationApply
     */
    public Async<ParrotUserToken, ApiException> applyAmebaMigration(String encryptedAsIdHex) {

        // No user token is needed; the response's user becomes the stored token.
        if (!isDeviceRegistered()) {
            return rejectOnEmptyDevice();
        }

        ParrotAmebaMigrationApply parrotMigrationApply = new ParrotAmebaMigrationApply();
        parrotMigrationApply.log = createClientLog();
        parrotMigrationApply.migration.ameba = encryptedAsIdHex;

        return ApiAsync.when(mApi.migrationAmebaApply(getAppId(), getDevice(), parrotMigrationApply))
                .then(new AsyncFilter<ParrotAmebaMigrationApplyResponse, ParrotUserToken, ApiException>() {
                    @Override
                    public Async<ParrotUserToken, ApiException> filter(ParrotAmebaMigrationApplyResponse applyResponse) {
                        try {
                            onCreateUserToken(applyResponse.user);
                        } catch (IOException e) {
                            return Async.reject(new ApiException(500, "io.exception",
                                    "localhost", e));
                        }

                        return Async.resolve(applyResponse.user);
                    }
                });
    }

    /**
     * Google IDマイグレーション
     * 有効期限付きのトークン・APIのステータス
     *
     * @param encryptedGoogleId 暗号化済みのGoogle Id。
     * @see jp.co.cyberagent.base.dto.ParrotGoogleMigrationCreate
     */
    public Async<Void, ApiException> createGoogleMigration(final String encryptedGoogleId, final boolean overwrite) {
        // Has the same shape as createAmebaMigration, with the encrypted Google id in
        // migration.google.
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, Void, ApiException>() {
                    @Override
                    public Async<Void, ApiException> filter(ParrotUserToken token) {

                        ParrotGoogleMigrationCreate parrotGoogleMigrationCreate = new ParrotGoogleMigrationCreate();
                        parrotGoogleMigrationCreate.user.token = token.token;
                        parrotGoogleMigrationCreate.migration.google = encryptedGoogleId;
                        parrotGoogleMigrationCreate.migration.overwrite = overwrite;

                        return ApiAsync.when(mApi.migrationGoogleCreate(getAppId(), getDevice(), parrotGoogleMigrationCreate));
                    }
                });
    }

    /**
     * Google IDマイグレーション
     *
     * @param encryptedGoogleId 暗号化済みのGoogle Id
     * @return トークンを含む ParrotUserToken
     * @see jp.co.cyberagent.base.dto.ParrotGoogleMigrationApply
     */
    public Async<ParrotUserToken, ApiException> applyGoogleMigration(String encryptedGoogleId) {

        // The device is the only precondition. A successful response replaces the stored token.
        if (!isDeviceRegistered()) {
            return rejectOnEmptyDevice();
        }

        ParrotGoogleMigrationApply parrotMigrationApply = new ParrotGoogleMigrationApply();
        parrotMigrationApply.log = createClientLog();
        parrotMigrationApply.migration.google = encryptedGoogleId;

        return ApiAsync.when(mApi.migrationGoogleApply(getAppId(), getDevice(), parrotMigrationApply))
                .then(new AsyncFilter<ParrotGoogleMigrationApplyResponse, ParrotUserToken, ApiException>() {
                    @Override
                    public Async<ParrotUserToken, ApiException> filter(ParrotGoogleMigrationApplyResponse applyResponse) {
                        try {
                            onCreateUserToken(applyResponse.user);
                        } catch (IOException e) {
                            return Async.reject(new ApiException(500, "io.exception",
                                    "localhost", e));
                        }

                        return Async.resolve(applyResponse.user);
                    }
                });
    }

    /**
     * GooglePlayマイグレーション
     *
     * @param authCode Google Play GamesのserverAuthCode
     * @param overwrite 既にGoogle Idが登録済みの場合に上書きするか
     */
    public Async<Void, ApiException> createGooglePlayMigration(final String authCode, final boolean overwrite) {
        // The auth code goes into migration.googlePlay.authCode, and overwrite is passed through.
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, Void, ApiException>() {
                    @Override
                    public Async<Void, ApiException> filter(ParrotUserToken token) {

                        ParrotGooglePlayMigrationCreate parrotGooglePlayMigrationCreate = new ParrotGooglePlayMigrationCreate();
                        parrotGooglePlayMigrationCreate.user.token = token.token;
                        parrotGooglePlayMigrationCreate.migration.googlePlay.authCode = authCode;
                        parrotGooglePlayMigrationCreate.migration.overwrite = overwrite;

                        return ApiAsync.when(mApi.migrationGooglePlayCreate(getAppId(), getDevice(), parrotGooglePlayMigrationCreate));
                    }
                });
    }

    /**
     * GooglePlayマイグレーション
     *
     * @param authCode Google Play GamesのserverAuthCode
     * @return トークンを含む ParrotUserToken
     */
    public Async<ParrotUserToken, ApiException> applyGooglePlayMigration(String authCode) {

        // No fresh token step; the Google Play auth code and the client log identify the account.
        if (!isDeviceRegistered()) {
            return rejectOnEmptyDevice();
        }

        ParrotGooglePlayMigrationApply parrotGooglePlayMigrationApply = new ParrotGooglePlayMigrationApply();
        parrotGooglePlayMigrationApply.log = createClientLog();
        parrotGooglePlayMigrationApply.migration.googlePlay.authCode = authCode;

        return ApiAsync.when(mApi.migrationGooglePlayApply(getAppId(), getDevice(), parrotGooglePlayMigrationApply))
                .then(new AsyncFilter<ParrotGooglePlayMigrationApplyResponse, ParrotUserToken, ApiException>() {
                    @Override
                    public Async<ParrotUserToken, ApiException> filter(ParrotGooglePlayMigrationApplyResponse parrotGooglePlayMigrationApplyResponse) {
                        try {
                            // A failed save of the returned user rejects with 500 and the previous
                            // token stays in memory.
                            onCreateUserToken(parrotGooglePlayMigrationApplyResponse.user);
                        } catch (IOException e) {
                            return Async.reject(new ApiException(500, "io.exception",
                                    "localhost", e));
                        }

                        return Async.resolve(parrotGooglePlayMigrationApplyResponse.user);
                    }
                });
    }

    /**
     * GooglePlayマイグレーションチェック
     *
     * @param authCode Google Play GamesのserverAuthCode
     */
    public Async<Void, ApiException> checkGooglePlayMigration(final String authCode) {
        // Resolves with Void on success. The server's verdict arrives as a rejection on failure.
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, Void, ApiException>() {
                    @Override
                    public Async<Void, ApiException> filter(ParrotUserToken token) {

                        ParrotGooglePlayMigrationCheck parrotGooglePlayMigrationCheck = new ParrotGooglePlayMigrationCheck();
                        parrotGooglePlayMigrationCheck.user.token = token.token;
                        parrotGooglePlayMigrationCheck.migration.googlePlay.authCode = authCode;

                        return ApiAsync.when(mApi.migrationGooglePlayCheck(getAppId(), getDevice(), parrotGooglePlayMigrationCheck));
                    }
                });
    }

    /**
     * GooglePlayマイグレーション削除
     *
     * @param authCode      Google Play GamesのserverAuthCode
     * @param forceOverride 他のユーザトークンが保持しているGoogle IDを強制的に削除するか
     */
    public Async<Void, ApiException> removeGooglePlayMigration(
            final String authCode, final boolean forceOverride) {
        // forceOverride is sent as migration.forceRemove.
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, Void, ApiException>() {
                    @Override
                    public Async<Void, ApiException> filter(ParrotUserToken token) {

                        ParrotGooglePlayMigrationRemove parrotGooglePlayMigrationRemove = new ParrotGooglePlayMigrationRemove();
                        parrotGooglePlayMigrationRemove.user.token = token.token;
                        parrotGooglePlayMigrationRemove.migration.googlePlay.authCode = authCode;
                        parrotGooglePlayMigrationRemove.migration.forceRemove = forceOverride;

                        return ApiAsync.when(mApi.migrationGooglePlayRemove(getAppId(), getDevice(), parrotGooglePlayMigrationRemove));
                    }
                });
    }

    /**
     * デバイス連携鍵の発行
     * 有効期限付きのトークン・APIのステータス
     *
     * @param migrationId   任意の文字列(ユニークに保たれた形式のもの）
     * @param migrationPass 任意の文字列
     * @see jp.co.cyberagent.base.dto.ParrotDeviceConnectCreate
     */
    public Async<ParrotDeviceConnectCreateResponse, ApiException> createDeviceConnect(final String migrationId, final String migrationPass) {
        // On success the returned migration.key is stored in shared preferences, where
        // checkMigrationKeyDeviceConnect, removeDeviceConnect and switchDeviceConnect later read
        // it.
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, ParrotDeviceConnectCreateResponse, ApiException>() {
                    @Override
                    public Async<ParrotDeviceConnectCreateResponse, ApiException> filter(ParrotUserToken token) {

                        ParrotDeviceConnectCreate parrotDeviceConnectCreate = new ParrotDeviceConnectCreate();
                        parrotDeviceConnectCreate.user.token = token.token;
                        parrotDeviceConnectCreate.migration.id = migrationId;
                        parrotDeviceConnectCreate.migration.pass = migrationPass;

                        return ApiAsync.when(mApi.deviceConnectCreate(getAppId(), getDevice(), parrotDeviceConnectCreate));
                    }
                })
                .then(new BiFilter<ParrotDeviceConnectCreateResponse, ApiException, Async<ParrotDeviceConnectCreateResponse, ApiException>>() {
                    @Override
                    public Async<ParrotDeviceConnectCreateResponse, ApiException> filter(ParrotDeviceConnectCreateResponse response, ApiException exception) {
                        // This BiFilter receives both the response and the error. A non-null
                        // response means success. On failure nothing is written, so any previously
                        // stored key stays.
                        if (response != null) {
                            BaseSharedPreferences.to(getContext())
                                    .putDeviceConnect(response.migration.key);

                            return Async.resolve(response);
                        }

                        return Async.reject(exception);
                    }
                });
    }

    /**
     * デバイス連携鍵の追加
     * 有効期限付きのトークン・APIのステータス
     *
     * @see jp.co.cyberagent.base.dto.ParrotDeviceConnectAdd
     */
    public Async<ParrotDeviceConnectAddResponse, ApiException> addDeviceConnect() {
        // Sends only the user token and stores the key from the response, which replaces any key
        // held before.
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, ParrotDeviceConnectAddResponse, ApiException>() {
                    @Override
                    public Async<ParrotDeviceConnectAddResponse, ApiException> filter(ParrotUserToken token) {

                        ParrotDeviceConnectAdd parrotdeviceConnectAdd = new ParrotDeviceConnectAdd();
                        parrotdeviceConnectAdd.user.token = token.token;

                        return ApiAsync.when(mApi.deviceConnectAdd(getAppId(), getDevice(), parrotdeviceConnectAdd));
                    }
                })
                .then(new BiFilter<ParrotDeviceConnectAddResponse, ApiException, Async<ParrotDeviceConnectAddResponse, ApiException>>() {
                    @Override
                    public Async<ParrotDeviceConnectAddResponse, ApiException> filter(ParrotDeviceConnectAddResponse response, ApiException exception) {
                        // Same branch as in createDeviceConnect: the key is stored only on a
                        // non-null response.
                        if (response != null) {
                            BaseSharedPreferences.to(getContext())
                                    .putDeviceConnect(response.migration.key);

                            return Async.resolve(response);
                        }

                        return Async.reject(exception);
                    }
                });
    }

    /**
     * デバイス連携鍵の有効性の確認
     * 有効期限付きのトークン・APIのステータス
     */
    public Async<Void, ApiException> checkDeviceConnect() {
        // Checks with migration set to null, so no stored key is sent.
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, Void, ApiException>() {
                    @Override
                    public Async<Void, ApiException> filter(ParrotUserToken token) {

                        ParrotDeviceConnectCheck parrotDeviceConnectCheck = new ParrotDeviceConnectCheck();
                        parrotDeviceConnectCheck.user.token = token.token;
                        parrotDeviceConnectCheck.migration = null;

                        return ApiAsync.when(mApi.deviceConnectCheck(getAppId(), getDevice(), parrotDeviceConnectCheck))
                                .then(new BiFilter<Void, ApiException, Async<Void, ApiException>>() {
                                    @Override
                                    public Async<Void, ApiException> filter(Void aVoid, ApiException exception) {
                                        if (aVoid != null) {
                                            return Async.resolveVoid();

                                        } else if (exception.getCode().equals("migration.notFound")) {
                                            BaseSharedPreferences.to(getContext())
                                                    .removeDeviceConnect();
                                        }

                                        return Async.reject(exception);
                                    }
                                });
                    }
                });
    }

    /**
     * デバイス連携鍵の有効性の確認(保持鍵有効確認)
     * 有効期限付きのトークン・APIのステータス
     */
    public Async<Void, ApiException> checkMigrationKeyDeviceConnect() {
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, Void, ApiException>() {
                    @Override
                    public Async<Void, ApiException> filter(ParrotUserToken token) {

                        ParrotDeviceConnectCheck parrotDeviceConnectCheck = new ParrotDeviceConnectCheck();
                        parrotDeviceConnectCheck.user.token = token.token;
                        // Sends the key currently held in shared preferences, which create, add,
                        // apply and switch maintain.
                        parrotDeviceConnectCheck.migration.key = BaseSharedPreferences.to(getContext()).getDeviceConnect();

                        return ApiAsync.when(mApi.deviceConnectCheck(getAppId(), getDevice(), parrotDeviceConnectCheck))
                                .then(new BiFilter<Void, ApiException, Async<Void, ApiException>>() {
                                    @Override
                                    public Async<Void, ApiException> filter(Void aVoid, ApiException exception) {
                                        if (aVoid != null) {
                                            return Async.resolveVoid();

                                        } else if (exception.getCode().equals("migration.notFound")) {
                                            BaseSharedPreferences.to(getContext())
                                                    .removeDeviceConnect();
                                        }

                                        return Async.reject(exception);
                                    }
                                });
                    }
                });
    }

    /**
     * デバイス連携鍵の適用
     *
     * @param migrationId   任意の文字列(ユニークに保たれた形式のもの）
     * @param migrationPass 任意の文字列
     * @see jp.co.cyberagent.base.dto.ParrotDeviceConnectApply
     */
    public Async<ParrotDeviceConnectApplyResponse, ApiException> applyDeviceConnect(String migrationId, String migrationPass) {

        // Unlike the other apply methods, there is no registration check here. getDevice() is
        // passed as it is, and the account is identified by migrationId and migrationPass.
        ParrotDeviceConnectApply parrotDeviceConnectApply = new ParrotDeviceConnectApply();
        parrotDeviceConnectApply.migration.id = migrationId;
        parrotDeviceConnectApply.migration.pass = migrationPass;
        parrotDeviceConnectApply.log = createClientLog();

        return ApiAsync.when(mApi.deviceConnectApply(getAppId(), getDevice(), parrotDeviceConnectApply))
                .then(new BiFilter<ParrotDeviceConnectApplyResponse, ApiException, Async<ParrotDeviceConnectApplyResponse, ApiException>>() {
                    @Override
                    public Async<ParrotDeviceConnectApplyResponse, ApiException> filter(ParrotDeviceConnectApplyResponse response, ApiException exception) {
                        if (response != null) {
                            // The user token is saved first and the key second. If the token save
                            // fails, the chain rejects with 500 and the key is not stored.
                            try {
                                onCreateUserToken(response.user);
                            } catch (IOException e) {
                                return Async.reject(new ApiException(500, "io.exception",
                                        "localhost", e));
                            }
                            BaseSharedPreferences.to(getContext()).putDeviceConnect(response.migration.key);
                            return Async.resolve(response);
                        }

                        return Async.reject(exception);
                    }
                });
    }

    /**
     * デバイス連携鍵の削除
     *
     * @see jp.co.cyberagent.base.dto.ParrotDeviceConnectRemove
     */
    public Async<Void, ApiException> removeDeviceConnect() {
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, Void, ApiException>() {
                    @Override
                    public Async<Void, ApiException> filter(ParrotUserToken validatedToken) {

                        ParrotDeviceConnectRemove parrotDeviceConnectRemove = new ParrotDeviceConnectRemove();
                        parrotDeviceConnectRemove.user.token = validatedToken.token;
                        // The key sent is the one in shared preferences, not one supplied by the
                        // caller.
                        parrotDeviceConnectRemove.migration.key = BaseSharedPreferences.to(getContext()).getDeviceConnect();

                        return ApiAsync.when(mApi.deviceConnectRemove(getAppId(), getDevice(), parrotDeviceConnectRemove));
                    }
                })
                .then(new BiFilter<Void, ApiException, Async<Void, ApiException>>() {
                    @Override
                    public Async<Void, ApiException> filter(Void aVoid, ApiException exception) {
                        // The stored key is cleared on success and on "migration.notFound". Any
                        // other error keeps it.
                        if (aVoid != null) {
                            BaseSharedPreferences.to(getContext()).removeDeviceConnect();
                            return Async.resolveVoid();

                        } else if (exception.getCode().equals("migration.notFound")) {
                            BaseSharedPreferences.to(getContext()).removeDeviceConnect();
                        }

                        return Async.reject(exception);
                    }
                });
    }

    /**
     * 固有鍵スイッチングAPI
     *
     * @return トークンを含む ParrotUserToken
     */
    public Async<ParrotSwitchConnectApplyResponse, ApiException> switchDeviceConnect() {

        // Sends only the stored key and the client log, with no user token and no fresh-token
        // step.
        ParrotDeviceConnectSwitch parrotDeviceConnectSwitch = new ParrotDeviceConnectSwitch();
        parrotDeviceConnectSwitch.migration.key = BaseSharedPreferences.to(getContext()).getDeviceConnect();
        parrotDeviceConnectSwitch.log = createClientLog();

        return ApiAsync.when(mApi.deviceConnectSwitch(getAppId(), getDevice(), parrotDeviceConnectSwitch))
                .then(new BiFilter<ParrotSwitchConnectApplyResponse, ApiException, Async<ParrotSwitchConnectApplyResponse, ApiException>>() {
                    @Override
                    public Async<ParrotSwitchConnectApplyResponse, ApiException> filter(ParrotSwitchConnectApplyResponse response, ApiException exception) {
                        // Success saves the returned user as the token. "migration.notFound" or
                        // "migration.deviceDiffer" clears the stored key, and other errors keep
                        // it; all failures still reject.
                        if (response != null) {
                            try {
                                onCreateUserToken(response.user);
                            } catch (IOException e) {
                                return Async.reject(new ApiException(500, "io.exception",
                                        "localhost", e));
                            }
                            return Async.resolve(response);
                        } else if (exception.getCode().equals("migration.notFound") || exception.getCode().equals("migration.deviceDiffer")) {
                            BaseSharedPreferences.to(getContext()).removeDeviceConnect();
                        }

                        return Async.reject(exception);
                    }
                });
    }

    public String getDeviceConnectKey() {
        // Reads the stored key directly; no request is sent.
        return BaseSharedPreferences.to(getContext()).getDeviceConnect();
    }

    public void removeDeviceConnectKey() {
        // Clears only the local copy. The server side is untouched, unlike removeDeviceConnect().
        BaseSharedPreferences.to(getContext()).removeDeviceConnect();
    }

    /**
     * mail2またはロケット鍵マイグレーション生成API
     *
     * @param migrationId 入力されたmail2
     * @param migrationPass 入力されたロケット鍵
     * @see jp.co.cyberagent.base.dto.ParrotAccountMigrationCreate
     */
    public Async<Void, ApiException> createAccountMigration(
            final String migrationId, final String migrationPass) {
        // Resolves with Void. The id and pass are sent as given, together with the fresh user
        // token.
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, Void, ApiException>() {
                    @Override
                    public Async<Void, ApiException> filter(ParrotUserToken token) {
                        ParrotAccountMigrationCreate create =
                                new ParrotAccountMigrationCreate();
                        create.user.token = token.token;
                        create.migration.id = migrationId;
                        create.migration.pass = migrationPass;
                        return ApiAsync.when(mApi.migrationAccountCreate(getAppId(), getDevice(), create));
                    }
                });
    }

    /**
     * mail2またはロケット鍵マイグレーション適用API
     *
     * @param id 入力されたmail2
     * @param pass 入力されたロケット鍵
     * @see jp.co.cyberagent.base.dto.ParrotAccountMigrationApply
     * @see jp.co.cyberagent.base.dto.ParrotAccountMigrationApplyResponse
     */
    public Async<ParrotUserToken, ApiException> applyAccountMigration(
            final String id, final String pass) {
        // Only a registered device is required. A successful response replaces the stored token,
        // and a failed save rejects with 500.
        if (!isDeviceRegistered()) {
            return rejectOnEmptyDevice();
        }

        ParrotAccountMigrationApply apply = new ParrotAccountMigrationApply();
        apply.migration.id = id;
        apply.migration.pass = pass;
        apply.log = createClientLog();

        return ApiAsync.when(mApi.migrationAccountApply(getAppId(), getDevice(), apply))
                .then(new AsyncFilter<ParrotAccountMigrationApplyResponse,
                        ParrotUserToken, ApiException>() {
                    @Override
                    public Async<ParrotUserToken, ApiException> filter(ParrotAccountMigrationApplyResponse response) {
                        try {
                            onCreateUserToken(response.user);
                        } catch (IOException e) {
                            return Async.reject(new ApiException(500, "io.exception",
                                    "localhost", e));
                        }

                        return Async.resolve(response.user);
                    }
                });
    }

    /**
     * 自分自身のUserIdを取得する
     * <p/>
     * 内部で{@link #createUserMigration()}を呼び出し、そのレスポンスのuidを返す.
     *
     * @return uidを含む ParrotUserId
     * @see jp.co.cyberagent.base.dto.ParrotUserMigrationCreateResponse
     */
    public Async<ParrotUserId, ApiException> getUserId() {

        // Goes through createUserMigration, so every call also checks or resets the token and
        // issues a migration token. Only user.uid is copied from the response.
        return createUserMigration()
                .then(new AsyncFilter<ParrotUserMigrationCreateResponse, ParrotUserId, ApiException>() {
                    @Override
                    public Async<ParrotUserId, ApiException> filter(ParrotUserMigrationCreateResponse response) {
                        ParrotUserId userId = new ParrotUserId();
                        userId.uid = response.user.uid;
                        return Async.resolve(userId);
                    }
                });
    }

    /**
     * テスト用: メモリ上のデバイス情報を破棄する.
     */
    @SuppressWarnings("unused")
    protected void purgeDeviceFromMemory() {
        // Clears the static field for every instance. The persisted copy is untouched, so
        // putDeviceOnMemory or the next onStart can restore it.
        mDevice = null;
    }

    /**
     * メモリ上のユーザトークンを破棄する.
     */
    public void purgeUserTokenFromMemory() {
        // Clears the token for every instance without touching the persister. isUserTokenCreated()
        // returns false until the token is loaded or created again.
        mUserToken = null;
    }


    @SuppressWarnings("UnusedDeclaration")
    protected ParrotDevice putDeviceOnMemory() {
        try {
            // An IOException is ignored, and then mDevice keeps its previous value because the
            // assignment never happens. The return is whatever mDevice holds afterwards, which may
            // be null.
            mDevice = loadDevice();
        } catch (IOException ignored) {
        }

        return mDevice;
    }


}

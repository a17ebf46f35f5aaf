/*
 * Builds one request per API operation. Each method puts its data object and a dotted operation
 * name into a new ParrotApiBody, encodes it with newBody and posts it to a URI from newUri. It
 * then adds headers and passes the request, a success class and the failure class
 * ParrotFailureResponse to newCall; all of these helpers are inherited from ParrotAbstractApi.
 * Device registration uses the "register" URI with only the application ID header. Every other
 * method uses the "device" URI and adds the device ID and a signature that provideSignature
 * derives from the device and the filled body. The methods keep no state of their own, so each
 * request is built independently of the others.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.api.ApiCall;
import jp.co.cyberagent.base.dto.ParrotAccountMigrationApply;
import jp.co.cyberagent.base.dto.ParrotAccountMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotAccountMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotAmebaMigrationApply;
import jp.co.cyberagent.base.dto.ParrotAmebaMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotAmebaMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotApiBody;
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
import jp.co.cyberagent.base.dto.ParrotFailureResponse;
import jp.co.cyberagent.base.dto.ParrotGoogleMigrationApply;
import jp.co.cyberagent.base.dto.ParrotGoogleMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotGoogleMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationApply;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationCheck;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationRemove;
import jp.co.cyberagent.base.dto.ParrotMigrationApply;
import jp.co.cyberagent.base.dto.ParrotMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotMigrationCreateResponse;
import jp.co.cyberagent.base.dto.ParrotRegisterResponse;
import jp.co.cyberagent.base.dto.ParrotSwitchConnectApplyResponse;
import jp.co.cyberagent.base.dto.ParrotUserMigrationApply;
import jp.co.cyberagent.base.dto.ParrotUserMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotUserMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotUserMigrationCreateResponse;

/**
 * 基幹APIクラス。
 */
public class ParrotBaseApi extends ParrotAbstractApi {

    /**
     * Protected, so only subclasses and classes in this package can create an instance; the body
     * only runs the no-argument ParrotAbstractApi constructor. The operation methods below have no
     * access modifier, so code outside jp.co.cyberagent.base cannot call them, even through an
     * instance.
     */
    protected ParrotBaseApi() {
        super();
    }

    /**
     * デバイス情報の登録を行う。
     *
     * @param applicationId
     *         アプリケーションID
     * @param data
     *         デバイス情報
     * @return APIリクエスト
     */
    ApiCall<ParrotRegisterResponse, ParrotFailureResponse> deviceRegister(final String applicationId, final ParrotDeviceRegister data) {
        // Only this method builds its URI from "register". All the others use "device", so for
        // them the request differs only in this operation string, the data and the response class.
        final String uri = newUri("register").toString();
        final ParrotApiBody<ParrotDeviceRegister> body = new ParrotApiBody<>();
        // The string is sent as the operation name and is independent of the Java method name, so
        // renaming a method here must leave the string unchanged.
        body.method = "device.register";
        body.data = data;

        // No ParrotDevice is taken here, so the request has only the application ID header and no
        // device ID or signature, unlike every other method. The generic types in the return type
        // and the two class literals passed to newCall must name the same classes, since newCall
        // receives the literals separately from the declaration.
        return newCall(newRequest(uri).post(newBody(body)).addHeader("x-parrot-application-id", toHeaderValue(applicationId)),
                ParrotRegisterResponse.class,
                ParrotFailureResponse.class);
    }

    /**
     * デバイス情報を更新する。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         更新対象のデバイス
     * @param data
     *         更新情報
     * @return APIリクエスト
     */
    ApiCall<Void, ParrotFailureResponse> deviceUpdate(final String applicationId, final ParrotDevice device,
            final ParrotDeviceUpdate data) {
        // The same "device" URI as every other signed call; which operation runs is chosen only by
        // the string set below.
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotDeviceUpdate> body = new ParrotApiBody<>();
        body.method = "device.update";
        // Both fields are filled before the return chain runs, so newBody and provideSignature are
        // each handed a complete body object.
        body.data = data;

        // The device ID header reads device.id, so a null device throws NullPointerException while
        // the arguments are being evaluated, before newCall runs, and no ApiCall is returned. The
        // success type is Void, so a successful update yields no typed payload; only failures are
        // mapped, to ParrotFailureResponse.
        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                Void.class,
                ParrotFailureResponse.class);
    }

    /**
     * アクセストークンを生成する。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         認証対象のデバイス
     * @param data
     *         認証情報
     * @return APIリクエスト
     */
    ApiCall<ParrotApplicationCreateResponse, ParrotFailureResponse> applicationCreate(final String applicationId, final ParrotDevice device,
            final ParrotApplicationCreate data) {
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotApplicationCreate> body = new ParrotApiBody<>();
        // This method and the check and reset methods below share the URI and headers. They differ
        // only in this string, their data and response types, and, for check, a wrapper around the
        // encoded body.
        body.method = "application.create";
        body.data = data;

        // Worked example: with applicationId "app-1" and a device whose id is "dev-9", the request
        // is a POST to the "device" URI. It carries toHeaderValue("app-1") and
        // toHeaderValue("dev-9") as the two ID headers, plus the signature for that device and
        // body. A success body is read as ParrotApplicationCreateResponse.
        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                ParrotApplicationCreateResponse.class,
                ParrotFailureResponse.class);
    }

    /**
     * アクセストークンの有効性を検証する。
     *
     * リクエストボディは{@link UnrepeatedRequestBody}で包んで送る。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         認証対象のデバイス
     * @param data
     *         認証情報
     * @return APIリクエスト
     */
    ApiCall<Void, ParrotFailureResponse> applicationCheck(final String applicationId, final ParrotDevice device, final ParrotApplicationCheck data) {
        // Built like the other signed calls; the one difference is in the argument passed to post
        // below.
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotApplicationCheck> body = new ParrotApiBody<>();
        body.method = "application.check";
        body.data = data;

        // Only this method wraps the encoded body in UnrepeatedRequestBody before posting.
        // provideSignature still receives the ParrotApiBody object itself, not the wrapper. The
        // success type is Void, so the caller learns the check's outcome only from whether the
        // call succeeds or yields a ParrotFailureResponse.
        return newCall(newRequest(uri)
                .post(new UnrepeatedRequestBody(newBody(body)))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                Void.class,
                ParrotFailureResponse.class);
    }

    /**
     * アクセストークンを再生成する。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         認証対象のデバイス
     * @param data
     *         認証情報
     * @return APIリクエスト
     */
    ApiCall<ParrotApplicationResetResponse, ParrotFailureResponse> applicationReset(final String applicationId, final ParrotDevice device,
            final ParrotApplicationReset data) {
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotApplicationReset> body = new ParrotApiBody<>();
        body.method = "application.reset";
        body.data = data;

        // Unlike applicationCheck, the body is posted unwrapped; a success body maps to
        // ParrotApplicationResetResponse.
        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                ParrotApplicationResetResponse.class,
                ParrotFailureResponse.class);
    }

    /**
     * 引き継ぎ準備依頼を行う。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         引き継ぎ対象のデバイス
     * @param data
     *         リクエスト情報
     * @return APIリクエスト
     */
    ApiCall<ParrotMigrationCreateResponse, ParrotFailureResponse> migrationCreate(final String applicationId, final ParrotDevice device,
            final ParrotMigrationCreate data) {
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotMigrationCreate> body = new ParrotApiBody<>();
        // Migration methods come in create/apply pairs. The create method sends an operation
        // ending in ".create" and the matching apply method sends one ending in ".setting", as
        // with this string and the one in migrationApply.
        body.method = "migration.create";
        body.data = data;

        // This general create returns a typed ParrotMigrationCreateResponse. The kind-specific
        // create methods further down, apart from the deprecated user variant, return Void
        // instead.
        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                ParrotMigrationCreateResponse.class,
                ParrotFailureResponse.class);
    }

    /**
     * 引き継ぎログイン試行を行う。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         引き継ぎ対象のデバイス
     * @param data
     *         リクエスト情報
     * @return APIリクエスト
     */
    ApiCall<ParrotMigrationApplyResponse, ParrotFailureResponse> migrationApply(final String applicationId, final ParrotDevice device,
            final ParrotMigrationApply data) {
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotMigrationApply> body = new ParrotApiBody<>();
        // The Java name says apply, but the operation sent ends in ".setting". Every migration
        // apply method and deviceConnectApply follow the same naming, so look an operation up by
        // its string rather than by the method name.
        body.method = "migration.setting";
        body.data = data;

        // A success body maps to ParrotMigrationApplyResponse; the signing and headers match
        // migrationCreate exactly.
        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                ParrotMigrationApplyResponse.class,
                ParrotFailureResponse.class);
    }

    /**
     * Parrotユーザー引き継ぎ準備依頼を行う。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         引き継ぎ対象のデバイス
     * @param data
     *         リクエスト情報
     * @return APIリクエスト
     */
    @Deprecated
    ApiCall<ParrotUserMigrationCreateResponse, ParrotFailureResponse> migrationUserCreate(final String applicationId, final ParrotDevice device,
            final ParrotUserMigrationCreate data) {
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotUserMigrationCreate> body = new ParrotApiBody<>();
        // @Deprecated only makes the compiler warn callers. This method still builds and returns a
        // complete signed request, shaped like migrationCreate except for the operation string and
        // its data and response types.
        body.method = "migration.user.create";
        body.data = data;

        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                ParrotUserMigrationCreateResponse.class,
                ParrotFailureResponse.class);
    }

    /**
     * Parrotユーザー引き継ぎログイン試行を行う。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         引き継ぎ対象のデバイス
     * @param data
     *         リクエスト情報
     * @return APIリクエスト
     */
    @Deprecated
    ApiCall<ParrotUserMigrationApplyResponse, ParrotFailureResponse> migrationUserApply(final String applicationId, final ParrotDevice device,
            final ParrotUserMigrationApply data) {
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotUserMigrationApply> body = new ParrotApiBody<>();
        // The setting half of the deprecated user pair; its annotation likewise causes only a
        // compile-time warning and does not change the request.
        body.method = "migration.user.setting";
        body.data = data;

        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                ParrotUserMigrationApplyResponse.class,
                ParrotFailureResponse.class);
    }

    /**
     * Ameba引き継ぎ準備依頼を行う。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         引き継ぎ対象のデバイス
     * @param data
     *         リクエスト情報
     * @return APIリクエスト
     */
    ApiCall<Void, ParrotFailureResponse> migrationAmebaCreate(final String applicationId, final ParrotDevice device,
            final ParrotAmebaMigrationCreate data) {
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotAmebaMigrationCreate> body = new ParrotApiBody<>();
        // The first of the kind-specific migration pairs. Each pair puts its kind between
        // "migration." and ".create" or ".setting", and otherwise uses the same URI, headers and
        // signature as the general pair.
        body.method = "migration.ameba.create";
        body.data = data;

        // The success type is Void, so the create call returns no payload, while the apply call of
        // the same kind returns a typed response class.
        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                Void.class,
                ParrotFailureResponse.class);
    }

    /**
     * Ameba引き継ぎログイン試行を行う。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         引き継ぎ対象のデバイス
     * @param data
     *         リクエスト情報
     * @return APIリクエスト
     */
    ApiCall<ParrotAmebaMigrationApplyResponse, ParrotFailureResponse> migrationAmebaApply(final String applicationId, final ParrotDevice device,
            final ParrotAmebaMigrationApply data) {
        // The apply half of this kind's pair; its headers and signature are built the same way as
        // in the create call above.
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotAmebaMigrationApply> body = new ParrotApiBody<>();
        body.method = "migration.ameba.setting";
        body.data = data;

        // A success body maps to the kind's apply response class, as in every other apply method
        // of the migration family.
        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                ParrotAmebaMigrationApplyResponse.class,
                ParrotFailureResponse.class);
    }

    /**
     * Google引き継ぎ準備依頼を行う。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         引き継ぎ対象のデバイス
     * @param data
     *         リクエスト情報
     * @return APIリクエスト
     */
    ApiCall<Void, ParrotFailureResponse> migrationGoogleCreate(final String applicationId, final ParrotDevice device,
            final ParrotGoogleMigrationCreate data) {
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotGoogleMigrationCreate> body = new ParrotApiBody<>();
        // A separate operation from the camel-case kind further down; that other kind also has get
        // and remove calls here, which this kind does not.
        body.method = "migration.google.create";
        body.data = data;

        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                Void.class,
                ParrotFailureResponse.class);
    }

    /**
     * Google引き継ぎログイン試行を行う。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         引き継ぎ対象のデバイス
     * @param data
     *         リクエスト情報
     * @return APIリクエスト
     */
    ApiCall<ParrotGoogleMigrationApplyResponse, ParrotFailureResponse> migrationGoogleApply(final String applicationId, final ParrotDevice device,
            final ParrotGoogleMigrationApply data) {
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotGoogleMigrationApply> body = new ParrotApiBody<>();
        // The setting half of this pair; the signature again covers the body with both fields
        // already set.
        body.method = "migration.google.setting";
        body.data = data;

        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                ParrotGoogleMigrationApplyResponse.class,
                ParrotFailureResponse.class);
    }

    /**
     * GooglePlay引き継ぎ準備依頼を行う。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         引き継ぎ対象のデバイス
     * @param data
     *         リクエスト情報
     * @return APIリクエスト
     */
    ApiCall<Void, ParrotFailureResponse> migrationGooglePlayCreate(final String applicationId, final ParrotDevice device,
            final ParrotGooglePlayMigrationCreate data) {
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotGooglePlayMigrationCreate> body = new ParrotApiBody<>();
        // The kind segment in this string is camel case. Since the string is sent exactly as
        // written, its capitalisation is part of the operation name.
        body.method = "migration.googlePlay.create";
        body.data = data;

        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                Void.class,
                ParrotFailureResponse.class);
    }

    /**
     * GooglePlay引き継ぎログイン試行を行う。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         引き継ぎ対象のデバイス
     * @param data
     *         リクエスト情報
     * @return APIリクエスト
     */
    ApiCall<ParrotGooglePlayMigrationApplyResponse, ParrotFailureResponse> migrationGooglePlayApply(final String applicationId, final ParrotDevice device,
            final ParrotGooglePlayMigrationApply data) {
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotGooglePlayMigrationApply> body = new ParrotApiBody<>();
        // The setting half of this pair; a success body maps to the kind's own apply response
        // class.
        body.method = "migration.googlePlay.setting";
        body.data = data;

        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                ParrotGooglePlayMigrationApplyResponse.class,
                ParrotFailureResponse.class);
    }

    /**
     * GooglePlay引き継ぎ確認を行う。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         引き継ぎ対象のデバイス
     * @param data
     *         リクエスト情報
     * @return APIリクエスト
     */
    ApiCall<Void, ParrotFailureResponse> migrationGooglePlayCheck(final String applicationId, final ParrotDevice device,
            final ParrotGooglePlayMigrationCheck data) {
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotGooglePlayMigrationCheck> body = new ParrotApiBody<>();
        // The Java method is named Check but the operation sent ends in ".get". Its success type
        // is Void, so no fetched data reaches the caller through this ApiCall.
        body.method = "migration.googlePlay.get";
        body.data = data;

        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                Void.class,
                ParrotFailureResponse.class);
    }

    /**
     * GooglePlay引き継ぎ情報の削除を行う。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         引き継ぎ対象のデバイス
     * @param data
     *         リクエスト情報
     * @return APIリクエスト
     */
    ApiCall<Void, ParrotFailureResponse> migrationGooglePlayRemove(final String applicationId, final ParrotDevice device,
            final ParrotGooglePlayMigrationRemove data) {
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotGooglePlayMigrationRemove> body = new ParrotApiBody<>();
        // The remove operation for this kind has a Void success type. Like every signed call here,
        // it needs a non-null device for the ID header and the signature.
        body.method = "migration.googlePlay.remove";
        body.data = data;

        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                Void.class,
                ParrotFailureResponse.class);
    }

    /**
     * Account引き継ぎ準備依頼を行う。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         引き継ぎ対象のデバイス
     * @param data
     *         リクエスト情報
     * @return APIリクエスト
     */
    ApiCall<Void, ParrotFailureResponse> migrationAccountCreate(final String applicationId, final ParrotDevice device,
            final ParrotAccountMigrationCreate data) {
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotAccountMigrationCreate> body = new ParrotApiBody<>();
        // This pair follows the same create/setting naming and the same pattern of a Void create
        // response and a typed apply response as the other kind-specific pairs.
        body.method = "migration.account.create";
        body.data = data;

        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                Void.class,
                ParrotFailureResponse.class);
    }

    /**
     * Account引き継ぎログイン試行を行う。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         引き継ぎ対象のデバイス
     * @param data
     *         リクエスト情報
     * @return APIリクエスト
     */
    ApiCall<ParrotAccountMigrationApplyResponse, ParrotFailureResponse> migrationAccountApply(final String applicationId, final ParrotDevice device,
            final ParrotAccountMigrationApply data) {
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotAccountMigrationApply> body = new ParrotApiBody<>();
        body.method = "migration.account.setting";
        body.data = data;

        // A success body maps to ParrotAccountMigrationApplyResponse.
        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                ParrotAccountMigrationApplyResponse.class,
                ParrotFailureResponse.class);
    }

    /**
     * デバイス連携を作成する。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         連携操作対象のデバイス
     * @param data
     *         連携情報
     * @return APIリクエスト
     */
    ApiCall<ParrotDeviceConnectCreateResponse, ParrotFailureResponse> deviceConnectCreate(final String applicationId, final ParrotDevice device,
            final ParrotDeviceConnectCreate data) {
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotDeviceConnectCreate> body = new ParrotApiBody<>();
        // Every device.connect operation, from create to switch, uses the same "device" URI and
        // signed headers as the migration calls. Only this string, the data type and the response
        // class change between them.
        body.method = "device.connect.create";
        body.data = data;

        // Create and add both return typed responses: ParrotDeviceConnectCreateResponse here and
        // ParrotDeviceConnectAddResponse in deviceConnectAdd.
        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                ParrotDeviceConnectCreateResponse.class,
                ParrotFailureResponse.class);
    }

    /**
     * デバイス連携を追加する。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         連携操作対象のデバイス
     * @param data
     *         連携情報
     * @return APIリクエスト
     */
    ApiCall<ParrotDeviceConnectAddResponse, ParrotFailureResponse> deviceConnectAdd(final String applicationId, final ParrotDevice device,
            final ParrotDeviceConnectAdd data) {
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotDeviceConnectAdd> body = new ParrotApiBody<>();
        body.method = "device.connect.add";
        body.data = data;

        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                ParrotDeviceConnectAddResponse.class,
                ParrotFailureResponse.class);
    }

    /**
     * デバイス連携の確認を行う。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         連携操作対象のデバイス
     * @param data
     *         連携情報
     * @return APIリクエスト
     */
    ApiCall<Void, ParrotFailureResponse> deviceConnectCheck(final String applicationId, final ParrotDevice device,
            final ParrotDeviceConnectCheck data) {
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotDeviceConnectCheck> body = new ParrotApiBody<>();
        // The success type is Void, so, as with applicationCheck, the result reaches the caller
        // only as success or a ParrotFailureResponse. Unlike applicationCheck, this body is not
        // wrapped before posting.
        body.method = "device.connect.check";
        body.data = data;

        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                Void.class,
                ParrotFailureResponse.class);
    }

    /**
     * デバイス連携の申請を行う。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         連携操作対象のデバイス
     * @param data
     *         連携情報
     * @return APIリクエスト
     */
    ApiCall<ParrotDeviceConnectApplyResponse, ParrotFailureResponse> deviceConnectApply(final String applicationId, final ParrotDevice device,
            final ParrotDeviceConnectApply data) {
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotDeviceConnectApply> body = new ParrotApiBody<>();
        // Named apply in Java but sends "device.connect.setting", matching the apply methods of
        // the migration family.
        body.method = "device.connect.setting";
        body.data = data;

        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                ParrotDeviceConnectApplyResponse.class,
                ParrotFailureResponse.class);
    }

    /**
     * デバイス連携の解除を行う。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         連携操作対象のデバイス
     * @param data
     *         連携情報
     * @return APIリクエスト
     */
    ApiCall<Void, ParrotFailureResponse> deviceConnectRemove(final String applicationId, final ParrotDevice device,
            final ParrotDeviceConnectRemove data) {
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotDeviceConnectRemove> body = new ParrotApiBody<>();
        // Remove has a Void success type, like the remove call in the migration family.
        body.method = "device.connect.remove";
        body.data = data;

        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                Void.class,
                ParrotFailureResponse.class);
    }

    /**
     * デバイス連携の切り替えを行う。
     *
     * @param applicationId
     *         アプリケーションID
     * @param device
     *         連携操作対象のデバイス
     * @param data
     *         連携情報
     * @return APIリクエスト
     */
    ApiCall<ParrotSwitchConnectApplyResponse, ParrotFailureResponse> deviceConnectSwitch(final String applicationId, final ParrotDevice device,
            final ParrotDeviceConnectSwitch data) {
        final String uri = newUri("device").toString();
        final ParrotApiBody<ParrotDeviceConnectSwitch> body = new ParrotApiBody<>();
        body.method = "device.connect.switch";
        body.data = data;

        // The success class ParrotSwitchConnectApplyResponse does not follow the
        // ParrotDeviceConnect naming of the data type. Renaming or replacing it means changing
        // both the declared return type and this class literal, because the two are not tied
        // together by the compiler beyond the generic signature of newCall.
        return newCall(newRequest(uri)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
                .addHeader("x-parrot-device-id", toHeaderValue(device.id))
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                ParrotSwitchConnectApplyResponse.class,
                ParrotFailureResponse.class);
    }
}

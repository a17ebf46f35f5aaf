package jp.co.cyberagent.base.parrot;

import jp.co.cyberagent.base.ParrotAbstractApi;
import jp.co.cyberagent.base.api.ApiCall;
import jp.co.cyberagent.base.dto.ParrotApiBody;
import jp.co.cyberagent.base.dto.ParrotDevice;
import jp.co.cyberagent.base.dto.ParrotFailureResponse;
import jp.co.cyberagent.base.dto.ParrotPurchaseCharge;
import jp.co.cyberagent.base.dto.ParrotPurchaseGet;
import jp.co.cyberagent.base.dto.ParrotPurchaseGetResponse;
import jp.co.cyberagent.base.dto.ParrotPurchaseProductList;
import jp.co.cyberagent.base.dto.ParrotPurchaseProductListResponse;
import jp.co.cyberagent.base.dto.ParrotPurchaseRegister;
import jp.co.cyberagent.base.dto.ParrotPurchaseTransactionId;

/**
 * Performs purchase related requests to the Parrot server.
 */
public class ParrotApi extends ParrotAbstractApi {

    private static final String TAG = ParrotApi.class.getSimpleName();

    /**
     * Instances come from call(), which creates a new one for each request.
     */
    protected ParrotApi() {
    }

    static ParrotApi call() {
        return new ParrotApi();
    }

    /**
     * Performs request for Parrot product list retrieval and transform the response.
     *
     * @param applicationId String
     * @param device {@link ParrotDevice}
     * @param dto {@link ParrotPurchaseProductList}
     * @return {@link ApiCall}&lt;{@link ParrotPurchaseProductListResponse}, {@link ParrotFailureResponse}&gt;
     */
    ApiCall<ParrotPurchaseProductListResponse, ParrotFailureResponse> productsList(
            String applicationId, ParrotDevice device, ParrotPurchaseProductList dto) {
        // All four requests POST to the same "device" URI. The server tells them apart by
        // body.method.
        String url = newUri("device").toString();
        ParrotApiBody<ParrotPurchaseProductList> body = new ParrotApiBody<>();
        // method and data are set before provideSignature is called, because the signature is
        // computed from this body.
        body.method = "play.products.list";
        body.data = dto;
        // Application id, device id and body signature headers are sent with every request. The
        // response is parsed into the success or failure type.
        return newCall(
                newRequest(url)
                        .post(newBody(body))
                        .addHeader("x-parrot-application-id", applicationId)
                        .addHeader("x-parrot-device-id", device.id)
                        .addHeader("x-parrot-signature", provideSignature(device, body)),
                ParrotPurchaseProductListResponse.class, ParrotFailureResponse.class);
    }

    /**
     * Performs request for Parrot purchase registration and transform the response.
     *
     * @param applicationId String
     * @param device {@link ParrotDevice}
     * @param dto {@link ParrotPurchaseRegister}
     * @return {@link ApiCall}&lt;{@link ParrotPurchaseTransactionId}, {@link ParrotFailureResponse}&gt;
     */
    ApiCall<ParrotPurchaseTransactionId, ParrotFailureResponse> purchaseRegister(
            String applicationId, ParrotDevice device, ParrotPurchaseRegister dto) {
        String url = newUri("device").toString();
        ParrotApiBody<ParrotPurchaseRegister> body = new ParrotApiBody<>();
        // The server returns a tid, which Parrot.consume() passes on to the charge request.
        body.method = "purchase.googlePlay.register";
        body.data = dto;
        return newCall(
                newRequest(url)
                        .post(newBody(body))
                        .addHeader("x-parrot-application-id", applicationId)
                        .addHeader("x-parrot-device-id", device.id)
                        .addHeader("x-parrot-signature", provideSignature(device, body)),
                ParrotPurchaseTransactionId.class, ParrotFailureResponse.class);
    }

    /**
     * Performs request for Parrot purchase retrieval and transform the response.
     *
     * @param applicationId String
     * @param device {@link ParrotDevice}
     * @param dto {@link ParrotPurchaseGet}
     * @return {@link ApiCall}&lt;{@link ParrotPurchaseGetResponse}, {@link ParrotFailureResponse}&gt;
     */
    ApiCall<ParrotPurchaseGetResponse, ParrotFailureResponse> purchaseGet(
            String applicationId, ParrotDevice device, ParrotPurchaseGet dto) {
        String url = newUri("device").toString();
        ParrotApiBody<ParrotPurchaseGet> body = new ParrotApiBody<>();
        // Same envelope and headers as the other calls. Only the method and DTO types differ.
        body.method = "purchase.googlePlay.get";
        body.data = dto;
        return newCall(
                newRequest(url)
                        .post(newBody(body))
                        .addHeader("x-parrot-application-id", applicationId)
                        .addHeader("x-parrot-device-id", device.id)
                        .addHeader("x-parrot-signature", provideSignature(device, body)),
                ParrotPurchaseGetResponse.class, ParrotFailureResponse.class);
    }

    /**
     * Performs request for Parrot purchase charge.
     *
     * @param applicationId String
     * @param device {@link ParrotDevice}
     * @param dto {@link ParrotPurchaseCharge}
     * @return {@link ApiCall}&lt;{@code Void}, {@link ParrotFailureResponse}&gt;
     */
    ApiCall<Void, ParrotFailureResponse> purchaseCharge(
            String applicationId, ParrotDevice device, ParrotPurchaseCharge dto) {
        String url = newUri("device").toString();
        ParrotApiBody<ParrotPurchaseCharge> body = new ParrotApiBody<>();
        body.method = "purchase.googlePlay.charge";
        body.data = dto;
        // Success carries no body (Void). Failures are parsed as ParrotFailureResponse.
        return newCall(
                newRequest(url)
                        .post(newBody(body))
                        .addHeader("x-parrot-application-id", applicationId)
                        .addHeader("x-parrot-device-id", device.id)
                        .addHeader("x-parrot-signature", provideSignature(device, body)),
                Void.class, ParrotFailureResponse.class);
    }

}

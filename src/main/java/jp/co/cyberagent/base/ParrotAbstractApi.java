/*
 * Base class for calls to the notify service: it picks the production or staging host, or the
 * base.server system property with "/api/v1/" appended, sends bodies as UTF-8 JSON, and signs each
 * body with HMAC-SHA256. The signature key joins the device id and token, and the signed text is
 * the body serialized by the same JsonUtil.toJson that newBody uses. The header name constants let
 * subclasses attach the application id, device id and signature.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.dto.Loggable;
import jp.co.cyberagent.base.dto.ParrotApiBody;
import jp.co.cyberagent.base.dto.ParrotDevice;
import jp.co.cyberagent.base.util.BLog;
import jp.co.cyberagent.base.util.JsonUtil;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public abstract class ParrotAbstractApi extends AbstractBaseApi {

    private static final String TAG = ParrotAbstractApi.class.getSimpleName();
    
    protected static final String HEADER_APP_ID = "x-parrot-application-id";
    protected static final String HEADER_DEVICE_ID = "x-parrot-device-id";
    protected static final String HEADER_SIGNATURE = "x-parrot-signature";

    @Override
    protected String domainIdentifier() {
        return "api.notify-service.example";
    }

    @Override
    protected String baseUrl(Base.Environment env) {
        // The system property base.server ("http://127.0.0.1:PORT") takes the place of the host.
        String server = System.getProperty("base.server");
        if (server != null) {
            // Appending the same path as the hosted URLs keeps subclass-relative paths working
            // against a server on this machine.
            return server + "/api/v1/";
        }
        return (env == Base.Environment.PRODUCT) ?
                "https://api.notify-service.example/api/v1/" :
                "https://stg.api.notify-staging.example/api/v1/";
    }
    
    protected RequestBody newBody(ParrotApiBody<?> payload) {
        String json = JsonUtil.toJson(payload);
        return RequestBody.create(MediaType.parse("application/json;charset=utf-8"), json);
    }
    
    protected String provideSignature(ParrotDevice device, ParrotApiBody<? extends Loggable> parrotApiBody){
        // The id and token are joined without a separator, and the body is serialized again here,
        // so the signed JSON matches the body only while serialization is deterministic.
        String hashedSignature = Util.hmacSHA256hash(device.id + device.token, JsonUtil.toJson(parrotApiBody));
        BLog.v(TAG, "hashedSignature: %s", hashedSignature);
        return hashedSignature;
    }

    protected String provideSignature(String id, String token, ParrotApiBody<? extends Loggable> parrotApiBody){
        // Same signature as the device overload, built from separate strings and not logged.
        return Util.hmacSHA256hash(id + token, JsonUtil.toJson(parrotApiBody));
    }
}

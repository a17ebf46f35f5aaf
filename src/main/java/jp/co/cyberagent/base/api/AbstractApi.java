/*
 * Base for endpoint classes that build OkHttp requests and wrap them in ApiCall objects. A
 * subclass turns a path into a full URL with newUri (rooted at baseUrl()), wraps it in a builder
 * with newRequest, and fills headers via toHeaderValue. It then passes the builder to newCall,
 * which tags the call with domainIdentifier() and the shared JSON parser. All subclasses share one
 * lazily created OkHttpClient whose cookie jar is a WebviewCookieHandler.
 */
package jp.co.cyberagent.base.api;

import android.net.Uri;

import jp.co.cyberagent.base.dto.ApiFailureResponse;
import jp.co.cyberagent.base.util.BLog;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The Class AbstractApi.
 * WebAPIを抽象化するクラスです。
 */
public abstract class AbstractApi implements ApiEndpoint {
    private static final String TAG = AbstractApi.class.getSimpleName();

    private static final ApiResponseBodyParser GSON_PARSER = new JsonParser();
    /**
     * Created on first use by okHttpClient; the synchronized accessor keeps concurrent first calls
     * from building two clients.
     */
    private static OkHttpClient mInstance = null;

    /**
     * Instantiates a new abstract api.
     */
    protected AbstractApi() {
    }

    /**
     * Passed into every ApiException the resulting call produces, to identify which API failed.
     */
    protected abstract String domainIdentifier();

    protected static synchronized OkHttpClient okHttpClient() {
        if (mInstance == null) {
            mInstance = new OkHttpClient.Builder()
                    .cookieJar(new WebviewCookieHandler())
                    .build();
        }

        return mInstance;
    }

    protected <TSuccess, TFailure extends ApiFailureResponse> ApiCall<TSuccess, TFailure> newCall(Request.Builder request, Class<TSuccess> successClazz, Class<TFailure> failureClazz) {
        Request req = request.build();
        BLog.d(TAG, "call new request=%s", req);

        return new ApiCall<>(AbstractApi.okHttpClient().newCall(req), successClazz, failureClazz, domainIdentifier())
                .setResponseParser(GSON_PARSER);
    }

    protected Request.Builder newRequest(final String uri) {
        return new Request.Builder().url(uri);
    }

    protected UriBuilder newUri(final String uri) {
        return new UriBuilder(baseUrl()).appendPath(uri);
    }

    /**
     * Maps null to "" so header values passed to OkHttp are never null.
     */
    protected static String toHeaderValue(final String value) {
        return value != null ? value : "";
    }

    public static class UriBuilder {
        private Uri.Builder mBuilder;

        private UriBuilder(final String uri) {
            mBuilder = Uri.parse(uri).buildUpon();
        }

        /**
         * appendEncodedPath adds the path as-is, without re-encoding it; a null path is skipped.
         */
        public UriBuilder appendPath(String path) {
            if (path != null) {
                mBuilder = mBuilder.appendEncodedPath(path);
            }
            return this;
        }

        /**
         * Null values are dropped, so optional parameters need no checks at the call site;
         * Uri.Builder encodes the pair.
         */
        public UriBuilder appendQuery(final String k, final String v) {
            if (v != null) {
                mBuilder = mBuilder.appendQueryParameter(k, v);
            }
            return this;
        }

        @Override
        public String toString() {
            return mBuilder.toString();
        }
    }
}

/*
 * Wraps one OkHttp Call and turns its outcome into an Either whose left is an ApiException and
 * whose right is the parsed success body. executeSync runs the call on the current thread and
 * packs the Response and both sides into an ApiResponse. executeAsync enqueues the call and
 * reports through an ApiCallback. Both paths go through convertResponse, which picks the target
 * class by status, parses via parseResponseBody and the parser from setResponseParser, and checks
 * Validatable objects. The parser must be set before execution to take effect.
 */
package jp.co.cyberagent.base.api;

import java.io.IOException;

import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.dto.ApiFailureResponse;
import jp.co.cyberagent.base.dto.Validatable;
import jp.co.cyberagent.base.util.BLog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * APIリクエストを管理するクラスです。
 * 生成、実行、結果の発行を行います。
 */
public class ApiCall<TSuccess, TFailure extends ApiFailureResponse> {
    private static final String TAG = ApiCall.class.getSimpleName();

    private final Call mCall;
    private final Class<TSuccess> mSuccessClass;
    private final Class<TFailure> mFailureClass;
    private final String mDomainId;
    /**
     * Null unless setResponseParser is called; while null, parseResponseBody falls back to casting
     * the raw string.
     */
    private ApiResponseBodyParser mBodyParser;

    public ApiCall(Call call, Class<TSuccess> successClass, Class<TFailure> failureClass, String domainId) {
        mCall = call;
        mSuccessClass = successClass;
        mFailureClass = failureClass;
        mDomainId = domainId;
    }

    public ApiCall<TSuccess, TFailure> setResponseParser(ApiResponseBodyParser gsonParser) {
        mBodyParser = gsonParser;
        return this;
    }

    /**
     * Transport IOExceptions propagate to the caller; HTTP and body errors come back inside the
     * ApiResponse instead.
     */
    public ApiResponse<TSuccess> executeSync() throws IOException {
        final Response res = mCall.execute();
        final Either<TSuccess, ApiException> result = convertResponse(res);
        return new ApiResponse<>(res, result.right(), result.left());
    }

    public void executeAsync(final ApiCallback<TSuccess> callback) {
        mCall.enqueue(new Callback() {
            // OkHttp invokes these callbacks on its own worker thread, not on the caller's thread.
            @Override
            public void onFailure(Call call, IOException e) {
                BLog.d(TAG, "failed request=%s", call.request());
                BLog.d(TAG, e);
                // A transport failure, with no response at all, is reported as status 503 with key
                // request.failure, and the cause is kept.
                ApiException apiException = new ApiException(503, "request.failure", mDomainId, e);
                callbackFailure(callback, call.request(), apiException);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final Either<TSuccess, ApiException> result = convertResponse(response);
                if (result.isRight()) {
                    callbackSuccess(callback, response, result.right());
                } else {
                    callbackFailure(callback, response.request(), result.left());
                }
            }
        });
    }

    private Either<TSuccess, ApiException> convertResponse(final Response response) {
        Either<TSuccess, ApiException> result;
        if (response == null) {
            result = Either.left(invalidResponseException(mDomainId));
        } else {
            // Redirect statuses count as success here, so a 3xx body is parsed as TSuccess. Any
            // other non-2xx code is parsed as TFailure; for example, a 404 with a JSON error body
            // becomes errorRes.toException(404, domain).
            if (!response.isSuccessful() && !response.isRedirect()) {
                TFailure errorRes;
                try {
                    errorRes = parseResponseBody(response.body(), mFailureClass);
                } catch (final IOException e) {
                    return Either.left(invalidResponseException(mDomainId, e));
                }
                // An error status with no body yields 500 response.body.empty instead of the
                // server's own code.
                if (errorRes == null) {
                    result = Either.left(emptyResponseException(mDomainId));
                } else {
                    ApiException exception = errorRes.toException(response.code(), mDomainId);
                    result = Either.left(exception);
                }
            } else {
                TSuccess object;
                try {
                    object = parseResponseBody(response.body(), mSuccessClass);
                    BLog.d(TAG, "received response=%s, body=%s", response, object);
                } catch (final IOException e) {
                    return Either.left(invalidResponseException(mDomainId, e));
                }
                // A 2xx with an empty body ends here; a parsed object whose isValid() is false
                // becomes response.body.invalid instead.
                if (object == null) {
                    result = Either.left(emptyResponseException(mDomainId));
                } else if (!isValid(object)) {
                    result = Either.left(invalidResponseException(mDomainId));
                } else {
                    result = Either.right(object);
                }
            }
        }
        return result;
    }

    private ApiException emptyResponseException(final String domainIdentifier) {
        return new ApiException(500,
                "response.body.empty", domainIdentifier);
    }

    private ApiException invalidResponseException(final String domainIdentifier) {
        return new ApiException(500,
                "response.body.invalid", domainIdentifier);
    }

    private ApiException invalidResponseException(final String domainIdentifier, Throwable e) {
        return new ApiException(500,
                "response.body.invalid", domainIdentifier, e);
    }

    private boolean isValid(final TSuccess object) {
        if (object instanceof Validatable) {
            return ((Validatable) object).isValid();
        }
        return true;
    }

    private void callbackFailure(final ApiCallback<TSuccess> l, Request req, ApiException e) {
        // A null callback means the result is simply dropped.
        if (l == null) {
            return;
        }
        // Failures carry the request but a null Response, so callbacks must not assume one is
        // present.
        l.onResponse(req, null, Either.left(e));
    }

    private void callbackSuccess(final ApiCallback<TSuccess> l, Response res, TSuccess response) {
        if (l == null) {
            return;
        }
        l.onResponse(res.request(), res, Either.right(response));
    }

    private <TResponse> TResponse parseResponseBody(ResponseBody body, Class<TResponse> clazz) throws IOException {
        if (body != null) {
            // body.string() consumes the body, so it can be read only once. For ResponseBody
            // targets, a fresh body is rebuilt from the string with the original content type.
            String content = body.string();
            // Empty content returns null, which convertResponse reports as response.body.empty.
            if (!"".equalsIgnoreCase(content)) {
                if (clazz == ResponseBody.class) {
                    return (TResponse) ResponseBody.create(body.contentType(), content);
                } else if (mBodyParser != null) {
                    return mBodyParser.parseToObject(content, clazz);
                } else {
                    try {
                        // Without a parser, only a class that a String is an instance of, such as
                        // String or Object, succeeds. Anything else becomes an IOException and
                        // thus response.body.invalid.
                        return clazz.cast(content);
                    } catch (ClassCastException e) {
                        throw new IOException("Incompatible json structure against the specified class: " + clazz.getCanonicalName(), e);
                    }
                }
            }

        }
        return null;
    }
}

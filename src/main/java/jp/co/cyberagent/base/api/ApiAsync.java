/*
 * Adapts an ApiCall to AbstractAsync. done enqueues the call and forwards its Either result
 * through callbackDone. then wraps the same call in an ApiFilteredAsync that maps the success
 * value.
 */
package jp.co.cyberagent.base.api;

import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.async.internal.AbstractAsync;
import jp.co.cyberagent.base.dto.ApiFailureResponse;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs an {@link ApiCall} asynchronously and hands its result to a callback.
 */
public class ApiAsync<TSuccess, TFailure extends ApiFailureResponse> extends AbstractAsync<TSuccess, ApiException> {
    private ApiCall<TSuccess, TFailure> mApiCall;

    public ApiAsync(ApiCall<TSuccess, TFailure> call) {
        mApiCall = call;
    }

    public static <S, F extends ApiFailureResponse> ApiAsync<S, F> when(ApiCall<S, F> req) {
        return new ApiAsync<>(req);
    }

    /**
     * Each invocation enqueues the wrapped OkHttp call, which OkHttp allows only once, so done is
     * meant to be called once per instance.
     */
    @Override
    public void done(final Callback<TSuccess, ApiException> callback) {
        mApiCall.executeAsync(new ApiCallback<TSuccess>() {
            @Override
            public void onResponse(Request req, Response res, Either<TSuccess, ApiException> result) {
                callbackDone(callback, result);
            }
        });
    }

    /**
     * The request starts only when done is called on the returned Async.
     */
    public <TSuccessOut> Async<TSuccessOut, ApiException> then(ApiFilter<TSuccess, TSuccessOut> l) {
        return new ApiFilteredAsync<>(mApiCall, l);
    }
}

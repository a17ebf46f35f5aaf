/*
 * Like ApiAsync, but the result Either goes through mapRight with an ApiFilter before delivery, so
 * the callback receives TSuccessOut on success.
 */
package jp.co.cyberagent.base.api;

import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.async.internal.AbstractAsync;
import jp.co.cyberagent.base.dto.ApiFailureResponse;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs an {@link ApiCall} asynchronously and passes a successful result through an {@link ApiFilter}.
 */
class ApiFilteredAsync<TSuccess, TSuccessOut, TFailure extends ApiFailureResponse> extends AbstractAsync<TSuccessOut, ApiException> {
    private final ApiFilter<TSuccess, TSuccessOut> mApiFilter;
    private final ApiCall<TSuccess, TFailure> mApiCall;

    ApiFilteredAsync(ApiCall<TSuccess, TFailure> req, ApiFilter<TSuccess, TSuccessOut> filter) {
        mApiFilter = filter;
        mApiCall = req;
    }

    @Override
    public void done(final Callback<TSuccessOut, ApiException> callback) {
        mApiCall.executeAsync(new ApiCallback<TSuccess>() {
            @Override
            public void onResponse(Request req, Response res, Either<TSuccess, ApiException> result) {
                // A fresh Filter is built for each response so the filter sees this call's
                // Response; on failure ApiCall passes a null Response here.
                callbackDone(callback, result.mapRight(mApiFilter.create(res)));
            }
        });
    }
}

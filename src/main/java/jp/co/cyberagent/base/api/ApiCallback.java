/*
 * Receives the request, the raw response and an Either holding the parsed value or an
 * ApiException.
 */
package jp.co.cyberagent.base.api;

import jp.co.cyberagent.base.async.Either;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Raw callback of {@link ApiCall#executeAsync}; res is null on failure.
 */
public interface ApiCallback<T> {
    void onResponse(Request req, Response res, Either<T, ApiException> result);
}

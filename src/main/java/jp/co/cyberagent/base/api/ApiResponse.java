/*
 * Result of ApiCall.executeSync: the raw OkHttp Response together with the parsed object and the
 * ApiException taken from the two sides of the conversion result.
 */
package jp.co.cyberagent.base.api;

import okhttp3.Response;

/**
 * WebAPIのリスポンスを表すクラスです。
 */
public class ApiResponse<T> {
    private final Response mResponse;
    private final T mObj;
    private final ApiException mException;

    public ApiResponse(Response response, T obj, ApiException exception) {
        mResponse = response;
        mObj = obj;
        mException = exception;
    }

    public Response original() {
        return mResponse;
    }

    public T getObject() {
        return mObj;
    }

    public ApiException getException() {
        return mException;
    }
}

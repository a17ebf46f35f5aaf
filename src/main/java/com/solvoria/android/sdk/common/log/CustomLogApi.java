/*
 * Calls the custom-log server. setting fetches a CustomLogSetting asynchronously through a
 * listener and decodes it with a static JsonParser. logger posts a CustomLogDto through
 * RequestJson and waits on the calling thread for the raw Response. Both send only a User-Agent
 * header.
 */
package com.solvoria.android.sdk.common.log;

import com.solvoria.android.sdk.common.Constants;
import com.solvoria.android.sdk.common.HttpHeader;
import com.solvoria.android.sdk.common.http.ApiExecutor;
import com.solvoria.android.sdk.common.http.ApiRequest;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;
import com.solvoria.android.sdk.common.http.json.JsonParser;
import com.solvoria.android.sdk.common.http.json.RequestJson;

/**
 * Custom log API service
 *
 */
class CustomLogApi {

    private static final String BASE_URL = Constants.CUSTOM_LOG_SERVER_URL;

    private static final JsonParser sJsonParser = new JsonParser();

    public static void setting(AsyncResponseListener<CustomLogSetting> apiResultListener) {
        ApiExecutor.get(ApiRequest.build(BASE_URL + "setting")
                .header("User-Agent", HttpHeader.getValueUserAgent())
                .create(), CustomLogSetting.class, sJsonParser)
                .executeAsync(apiResultListener);
    }

    /**
     * Runs through executeSync, so it blocks the calling thread until the request completes. A
     * failure surfaces as HttpRequestException rather than a listener callback.
     */
    public static Response logger(CustomLogDto dto) throws HttpRequestException {
        return ApiExecutor.post(RequestJson.create(dto,
                ApiRequest.build(BASE_URL + "logger")
                        .header("User-Agent", HttpHeader.getValueUserAgent()))
        )
                .executeSync().getResponse();
    }
}

/*
 * Calls the SDK's internal HTTP endpoints. Each method builds an ApiRequest with a User-Agent
 * header and hands it to ApiExecutor, which runs it asynchronously and reports to the caller's
 * listener. Most methods also send Accept-Encoding and an Authorization value, and most pass a
 * result class with the shared JsonParser. Graph and bootstrap calls go to the API server, reauth
 * and ticket to the DAUTH server, and the sso calls to the DSSO server, while api takes a full URL
 * from the caller.
 */
package com.solvoria.android.sdk.common;

import com.solvoria.android.sdk.common.dto.AmebaUser;
import com.solvoria.android.sdk.common.dto.BootstrapStatus;
import com.solvoria.android.sdk.common.dto.GraphObject;
import com.solvoria.android.sdk.common.dto.ReauthSessionStatus;
import com.solvoria.android.sdk.common.dto.SsocodeResponse;
import com.solvoria.android.sdk.common.dto.SsolgResponse;
import com.solvoria.android.sdk.common.http.ApiExecutor;
import com.solvoria.android.sdk.common.http.ApiRequest;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.json.JsonParser;
import com.solvoria.android.sdk.common.util.AmLog;

/**
 * 公式から提供する為の内部APIを実装する
 *
 */
class InternalApi {

    static final String TAG = InternalApi.class.getSimpleName();

    /**
     * One parser instance is reused by every call that needs a response body decoded into a result
     * class.
     */
    private final JsonParser mJsonParser;
    /**
     * Supplies the Authorization header value through HttpHeader.getValueAuthorize for every call
     * except getTicket.
     */
    private Solvoria mSolvoria;

    InternalApi(Solvoria solvoria) {
        mJsonParser = new JsonParser();
        mSolvoria = solvoria;
    }

    public void graphMe(AsyncResponseListener<GraphObject> apiResultListener) {
        internalGraphMe(apiResultListener, GraphObject.class);
    }

    public void graphMeByAmebaUser(AsyncResponseListener<AmebaUser> apiResultListener) {
        internalGraphMe(apiResultListener, AmebaUser.class);
    }

    /**
     * Both public graph methods share this request and differ only in clazz. For example,
     * graphMeByAmebaUser passes AmebaUser.class, so the same response decodes into an AmebaUser.
     * It is the only request here that calls useHttpClient.
     */
    private <T> void internalGraphMe(AsyncResponseListener<T> apiResultListener, Class<T> clazz) {
        ApiExecutor.get(
                ApiRequest.build(Constants.API_SERVER_URL + "graph/me")
                        .header("User-Agent", HttpHeader.getValueUserAgent())
                        .header("Accept-Encoding", HttpHeader.isAcceptGzip() ? HttpHeader.getValueAcceptGzip() : null)
                        .header("Authorization", HttpHeader.getValueAuthorize(mSolvoria))
                        .useHttpClient()
                        .create(),
                clazz,
                mJsonParser
        ).executeAsync(apiResultListener);

    }

    public void bootstrapStatus(AsyncResponseListener<BootstrapStatus> apiResultListener) {
        // Unlike the other calls, this one passes no result class or parser to ApiExecutor.get and
        // hands the listener to q together with this instance.
        ApiExecutor.get(ApiRequest.build(Constants.API_SERVER_URL + "bootstrap/status")
                .header("User-Agent", HttpHeader.getValueUserAgent())
                .header("Accept-Encoding", HttpHeader.isAcceptGzip() ? HttpHeader.getValueAcceptGzip() : null)
                .header("Authorization", HttpHeader.getValueAuthorize(mSolvoria))
                .create())
                .executeAsync(new q(this, apiResultListener));
    }

    public void bootstrapAssociate(AsyncResponseListener<String> apiResultListener) {
        // Both public overloads pass myapp as true, and this one sends fid as null.
        bootstrapAssociate(true, null, apiResultListener);
    }

    public void bootstrapAssociate(String fid, AsyncResponseListener<String> apiResultListener) {
        bootstrapAssociate(true, fid, apiResultListener);
    }

    private void bootstrapAssociate(boolean myapp, String fid, AsyncResponseListener<String> apiResultListener) {
        StringBuilder url = new StringBuilder();
        url.append(Constants.API_SERVER_URL);
        url.append("bootstrap/associate");
        AmLog.d(TAG, "associate api url : %s", url);
        // Sent as a POST with myapp and fid as parameters and no result class, so the listener
        // receives a String.
        ApiExecutor.post(ApiRequest.build(url.toString())
                .header("User-Agent", HttpHeader.getValueUserAgent())
                .header("Accept-Encoding", HttpHeader.isAcceptGzip() ? HttpHeader.getValueAcceptGzip() : null)
                .header("Authorization", HttpHeader.getValueAuthorize(mSolvoria))
                .parameter("myapp", String.valueOf(myapp))
                .parameter("fid", fid)
                .create())
                .executeAsync(apiResultListener);
    }

    public void checkReauth(AsyncResponseListener<ReauthSessionStatus> apiResultListener) {
        StringBuilder url = new StringBuilder();
        // Unlike the graph and bootstrap calls, this one targets the DAUTH server.
        url.append(Constants.DAUTH_SERVER_URL).append("reauth/check");
        ApiExecutor.get(ApiRequest.build(url.toString())
                .header("User-Agent", HttpHeader.getValueUserAgent())
                .header("Accept-Encoding", HttpHeader.isAcceptGzip() ? HttpHeader.getValueAcceptGzip() : null)
                .header("Authorization", HttpHeader.getValueAuthorize(mSolvoria))
                .create(), ReauthSessionStatus.class, mJsonParser)
                .executeAsync(apiResultListener);
    }

    /**
     * The token and client id come from the Solvoria passed in, not from mSolvoria. With no token
     * the Authorization value is null; otherwise it is "OAuth " plus the access token, e.g. "OAuth
     * abc". The body is form-urlencoded.
     */
    void getTicket(Solvoria ameba, AsyncResponseListener<com.solvoria.android.sdk.common.core.i> apiResultListener) {
        String url = Constants.DAUTH_SERVER_URL + "ticket";
        OAuthToken oAuthToken = ameba.getOAuthToken();
        ApiExecutor.post(ApiRequest.build(url)
                .header("User-Agent", HttpHeader.getValueUserAgent())
                .header("Accept-Encoding", HttpHeader.isAcceptGzip() ? HttpHeader.getValueAcceptGzip() : null)
                .header("Authorization", oAuthToken != null ? "OAuth " + oAuthToken.getAccessToken() : null)
                .parameter("client_id", ameba.getClientId())
                .createFormUrlEncoded(), com.solvoria.android.sdk.common.core.i.class, mJsonParser)
                .executeAsync(apiResultListener);
    }

    void ssolg(AsyncResponseListener<SsolgResponse> apiResultListener) {
        // Sends only User-Agent, with no Accept-Encoding or Authorization.
        String url = Constants.DSSO_SERVER_URL + "sso/_lg";
        ApiExecutor.get(ApiRequest.build(url)
                .header("User-Agent", HttpHeader.getValueUserAgent())
                .create(), SsolgResponse.class, mJsonParser)
                .executeAsync(apiResultListener);
    }

    void ssocode(String token, String sig, AsyncResponseListener<SsocodeResponse> apiResultListener) {
        String url = Constants.DSSO_SERVER_URL + "sso/_code";
        // Posts token and sig form-urlencoded to the DSSO server without an Authorization header.
        ApiExecutor.post(ApiRequest.build(url)
                .header("User-Agent", HttpHeader.getValueUserAgent())
                .parameter("token", token)
                .parameter("sig", sig)
                .createFormUrlEncoded(), SsocodeResponse.class, mJsonParser)
                .executeAsync(apiResultListener);
    }

    /**
     * The caller supplies the whole URL. The response is decoded as a SsocodeResponse whatever the
     * endpoint is.
     */
    void api(String url, AsyncResponseListener<SsocodeResponse> apiResultListener){
        ApiExecutor.get(ApiRequest.build(url)
                .header("User-Agent", HttpHeader.getValueUserAgent())
                .create(), SsocodeResponse.class, mJsonParser)
                .executeAsync(apiResultListener);
    }
}

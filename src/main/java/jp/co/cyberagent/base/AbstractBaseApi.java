/*
 * Supplies the base URL and request builder for API classes. The URL is chosen from the
 * environment currently set on the shared Base instance, and a User-Agent header is added when the
 * settings hold one.
 */
package jp.co.cyberagent.base;

import android.text.TextUtils;

import jp.co.cyberagent.base.api.AbstractApi;

import okhttp3.Request;

public abstract class AbstractBaseApi extends AbstractApi {

    protected static final String CONTENT_TYPE_JSON = "application/json;charset=utf-8";

    protected abstract String baseUrl(Base.Environment environment);

    @Override
    public String baseUrl() {
        return baseUrl(Base.to().getEnvironment());
    }

    @Override
    protected Request.Builder newRequest(String url) {
        String userAgent = Base.to().mSettings.mUserAgent;
        // A null or empty user agent leaves the request exactly as the parent builds it.
        if (TextUtils.isEmpty(userAgent)) {
            return super.newRequest(url);
        } else {
            return super.newRequest(url)
                        .addHeader("User-Agent", userAgent);
        }
    }
}

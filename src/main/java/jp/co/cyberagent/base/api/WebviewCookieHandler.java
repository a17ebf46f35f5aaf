/*
 * Bridges OkHttp cookie storage to the Android WebView CookieManager, so both clients share one
 * cookie store. Responses write each cookie under the full URL string, and requests read back that
 * URL's stored cookies and parse them into OkHttp Cookie objects.
 */
package jp.co.cyberagent.base.api;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class WebviewCookieHandler implements CookieJar {

  private CookieManager webviewCookieManager = CookieManager.getInstance();

  @Override
  public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
    String urlString = url.toString();

    for (Cookie cookie : cookies) {
      webviewCookieManager.setCookie(urlString, cookie.toString());
    }
  }

  @Override
  public List<Cookie> loadForRequest(HttpUrl url) {
    String urlString = url.toString();

    String cookiesString = webviewCookieManager.getCookie(urlString);

    if (cookiesString != null && !cookiesString.isEmpty()) {
      // getCookie joins pairs with semicolons, so a value such as "a=1; b=2" splits into "a=1" and
      // " b=2", and each piece is parsed on its own against the request URL.
      String[] cookieHeaders = cookiesString.split(";");
      List<Cookie> cookies = new ArrayList<>(cookieHeaders.length);

      for (String header : cookieHeaders) {
        // parse gives null for a piece it cannot read, such as one without '='.
        Cookie cookie = Cookie.parse(url, header);
        if (cookie != null) {
          cookies.add(cookie);
        }
      }
      return cookies;
    } else {
      // Covers both a null result and an empty string, so a URL with no stored cookies sends none.
      return Collections.emptyList();
    }
  }
}

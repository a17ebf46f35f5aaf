/*
 * Builds requests for one ad placement or a comma-joined set of placements. Each request adds the
 * client OS and optional user and device ids as query parameters. Callers go through
 * RequestBuilder: getAdBuilder makes a fresh AdCrossApi, the setters record the ids, and call() or
 * callBulk() hands the builder back to the private request methods. The host is chosen from the
 * environment that AbstractBaseApi supplies.
 */
package jp.co.cyberagent.base;

import android.text.TextUtils;

import java.util.List;

import jp.co.cyberagent.base.api.ApiCall;
import jp.co.cyberagent.base.dto.AdCrossAd;
import jp.co.cyberagent.base.dto.AdCrossAdBulk;
import jp.co.cyberagent.base.dto.AdCrossFailureResponse;

/**
 * {@link AdCrossApi} の新規利用は非推奨です。
 */
@Deprecated
class AdCrossApi extends AbstractBaseApi {

    private AdCrossApi() {
        super();
    }

    public static AdCrossApi call() {
        return new AdCrossApi();
    }

    @Override
    protected String baseUrl(Base.Environment environment) {
        // Every environment other than PRODUCT uses the staging host.
        if (environment == Base.Environment.PRODUCT) {
            return "https://ad.example/";
        } else {
            return "https://stg.ad.example/";
        }
    }

    @Override
    protected String domainIdentifier() {
        return "ad.example";
    }

    public ApiCall<AdCrossAd, AdCrossFailureResponse> getAd(final String placement) {
        // With no builder, null is passed for every id parameter.
        return getAd(placement, null);
    }

    private ApiCall<AdCrossAd, AdCrossFailureResponse> getAd(final String placement,
                                                             final RequestBuilder builder) {
        // The path is "adc" followed by the placement, for example "adc/top", with os fixed to
        // "android_app" and du, amb and dvc taken from the builder.
        return newCall(newRequest(newUri("adc").appendPath(placement)
                                               .appendQuery("os", "android_app")
                                               .appendQuery("du",
                                                            builder == null ? null :
                                                            builder.dekaUserId)
                                               .appendQuery("amb",
                                                            builder == null ? null :
                                                            builder.amebaId)
                                               .appendQuery("dvc",
                                                            builder != null ? builder.deviceId :
                                                            null)
                                               .toString()), AdCrossAd.class, AdCrossFailureResponse.class);
    }

    private ApiCall<AdCrossAdBulk, AdCrossFailureResponse> getAds(final List<String> placement,
                                            final RequestBuilder builder) {
        // A list such as ["top","side"] becomes "top,side", which is sent as the path after "bulk"
        // in a single request.
        final String placements = TextUtils.join(",", placement);
        return newCall(newRequest(newUri("bulk").appendPath(placements)
                                                .appendQuery("os", "android_app")
                                                .appendQuery("du",
                                                             builder == null ? null :
                                                             builder.dekaUserId)
                                                .appendQuery("amb",
                                                             builder == null ? null :
                                                             builder.amebaId)
                                                .appendQuery("dvc",
                                                             builder != null ? builder.deviceId :
                                                             null)
                                                .toString()), AdCrossAdBulk.class,
                       AdCrossFailureResponse.class);
    }

    /**
     * Each builder gets its own new AdCrossApi instance.
     */
    public static RequestBuilder getAdBuilder(String placement) {
        return new RequestBuilder(call(), placement);
    }

    /**
     * A builder made from a list sets only placements, which callBulk() uses; call() reads the
     * single placement instead.
     */
    public static RequestBuilder getAdBuilder(List<String> placement) {
        return new RequestBuilder(call(), placement);
    }

    public static class RequestBuilder {

        private final AdCrossApi api;
        private String placement;
        private String deviceId;
        private String dekaUserId;
        private String amebaId;
        private String pcookie;
        private List<String> placements;

        private RequestBuilder(AdCrossApi api, String placement) {
            this.api = api;
            this.placement = placement;
        }

        private RequestBuilder(AdCrossApi api, List<String> placements) {
            this.api = api;
            this.placements = placements;
        }

        public RequestBuilder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public RequestBuilder dekaUserId(String dekaUserId) {
            this.dekaUserId = dekaUserId;
            return this;
        }

        public RequestBuilder amebaId(String amebaId) {
            this.amebaId = amebaId;
            return this;
        }

        /**
         * Passes the builder itself so that getAd can read the ids the setters recorded.
         */
        public ApiCall<AdCrossAd, AdCrossFailureResponse> call() {
            return this.api.getAd(this.placement, this);
        }

        public ApiCall<AdCrossAdBulk, AdCrossFailureResponse> callBulk() {
            return this.api.getAds(this.placements, this);
        }
    }
}

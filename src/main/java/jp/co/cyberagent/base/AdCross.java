/*
 * Plugin that fetches ad data for one placement or several through AdCrossApi. onStart reads the
 * device's limit-ad-tracking setting once. While that setting is on, the device, deka user and
 * ameba ids are all sent as null. getAds unwraps the bulk response into its list of results.
 */
package jp.co.cyberagent.base;

import android.content.Context;

import java.util.List;

import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.api.ApiFilter;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.dto.AdCrossAd;
import jp.co.cyberagent.base.dto.AdCrossAdBulk;

import okhttp3.Response;

/**
 * {@link AdCross} の新規利用は非推奨です。
 */
@Deprecated
public class AdCross extends Plugin {

    private static final String TAG = AdCross.class.getSimpleName();

    /**
     * Starts false and is set only in onStart, so requests made before the plugin starts send the
     * ids as if the user had not opted out.
     */
    private boolean mIsOptOut;

    private AdCross() {
        super();
    }

    public static AdCross create() {
        return new AdCross();
    }

    public static AdCross to() {
        // Looks up the registered instance by class through getPlugin; create() is what makes a
        // new one.
        return getPlugin(AdCross.class);
    }

    @Override
    protected Async<Void, AsyncException> onStart(Context context, Base base) {
        // Read only here, so a change to the setting after start is not seen until onStart runs
        // again.
        mIsOptOut = IdUtil.isLimitAdTrackingEnabled(context);
        return super.onStart(context, base);
    }

    public Async<AdCrossAd, ApiException> getAd(String placement) {
        return ApiAsync.when(AdCrossApi.getAdBuilder(placement)
                              .deviceId(getParrotDeviceId())
                              .dekaUserId(getLoginDekaUserId())
                              .amebaId(getLoginAmebaId())
                              .call());
    }

    public Async<List<AdCrossAd>, ApiException> getAds(List<String> placements) {
        return ApiAsync.when(AdCrossApi.getAdBuilder(placements)
                              .deviceId(getParrotDeviceId())
                              .dekaUserId(getLoginDekaUserId())
                              .amebaId(getLoginAmebaId())
                              .callBulk())
                .then(new ApiFilter<AdCrossAdBulk, List<AdCrossAd>>() {

                    @Override
                    public List<AdCrossAd> filter(Response response, AdCrossAdBulk data) {
                        // A null body yields null rather than an empty list.
                        return data == null ? null : data.results;
                    }
                });
    }

    private String getParrotDeviceId() {
        if (mIsOptOut) {
            return null;
        }
        return getSettings().getParrotDeviceId();
    }

    private String getLoginDekaUserId() {
        if (mIsOptOut) {
            return null;
        }
        return getSettings().getLoginDekaUserId();
    }

    private String getLoginAmebaId() {
        if (mIsOptOut) {
            return null;
        }
        return getSettings().getLoginAmebaId();
    }
}

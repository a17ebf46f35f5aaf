package jp.co.cyberagent.base.api;

import jp.co.cyberagent.base.async.Filter;

import okhttp3.Response;

/**
 * Maps a successful API result to another type, with access to the raw response.
 */
public abstract class ApiFilter<TSuccess, TSuccessOut> {
    /**
     * Binds the raw response to a Filter, so call create once per response.
     */
    public final Filter<TSuccess, TSuccessOut> create(final Response res) {
        return new Filter<TSuccess, TSuccessOut>() {
            @Override
            public TSuccessOut filter(TSuccess in) {
                return ApiFilter.this.filter(res, in);
            }
        };
    }

    /**
     * Called by the Filter from create, using the response bound there.
     */
    protected abstract TSuccessOut filter(Response res, TSuccess r);
}

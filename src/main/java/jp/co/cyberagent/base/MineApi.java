/*
 * Builds POST requests that send mine logs as a JSON body to "tr" plus a mine id, against the
 * production or staging collector, or the server set in the base.server system property when it
 * exists. The array and list overloads take the mine id from the first log; the third overload
 * takes it as an argument. Each returns an ApiCall that decodes no success body and a
 * MineFailureResponse on failure.
 */
package jp.co.cyberagent.base;

import android.net.Uri;

import java.util.List;

import jp.co.cyberagent.base.api.ApiCall;
import jp.co.cyberagent.base.dto.MineFailureResponse;
import jp.co.cyberagent.base.dto.mine.AbstractMineLog;
import jp.co.cyberagent.base.util.JsonUtil;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

class MineApi extends AbstractBaseApi {
    private static final String TAG = MineApi.class.getSimpleName();

    @Override
    protected String domainIdentifier() {
        return "log.collector-service.example";
    }

    @Override
    protected String baseUrl(Base.Environment env) {
        // The system property base.server ("http://127.0.0.1:PORT") points Mine at a server on this machine.
        String server = System.getProperty("base.server");
        if (server != null) {
            return server;
        }
        return (env == Base.Environment.PRODUCT) ?
                "https://log.collector-service.example" :
                "https://stg.log.collector-service.example";
    }

    public <T extends AbstractMineLog> ApiCall<Void, MineFailureResponse> log(T[] logs) {
        // The first element's mine_id addresses the whole batch, so an empty array fails here and
        // logs with other ids are posted to that same path.
        UriBuilder uri = newUri("tr").appendPath(logs[0].mine_id);
        Request.Builder builder = newRequest(uri.toString())
                .post(newBody(logs));
        return newCall(builder, Void.class, MineFailureResponse.class);
    }

    public <T extends AbstractMineLog> ApiCall<Void, MineFailureResponse> log(List<T> logs) {
        UriBuilder uri = newUri("tr").appendPath(logs.get(0).mine_id);
        Request.Builder builder = newRequest(uri.toString())
                .post(newBody(logs));
        return newCall(builder, Void.class, MineFailureResponse.class);
    }

    /**
     * Lets logs without a mine_id field be sent, since the target comes from mineId.
     */
    public <T> ApiCall<Void, MineFailureResponse> log(String mineId, List<T> logs) {
        UriBuilder uri = newUri("tr").appendPath(mineId);
        Request.Builder builder = newRequest(uri.toString())
                .post(newBody(logs));
        return newCall(builder, Void.class, MineFailureResponse.class);
    }
    
    /**
     * The payload, whether array or list, is serialized as a whole into one UTF-8 JSON body.
     */
    private RequestBody newBody(Object payload) {
        return RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                JsonUtil.toJson(payload));
    }
}

/*
 * Supplies AbstractLogClient with the API call for map logs: mineCall posts the maps of the given
 * logs under this Mine's id.
 */
package jp.co.cyberagent.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.base.api.ApiCall;
import jp.co.cyberagent.base.db.AsyncDaoAdapter;
import jp.co.cyberagent.base.dto.MineFailureResponse;
import jp.co.cyberagent.base.dto.mine.MapMineLog;

/**
 * Log client that sends free-form map logs.
 */
public class SimpleLogClient extends AbstractLogClient<MapMineLog> {

    private Mine mine;
    private MineApi mineApi;

    public SimpleLogClient(Mine mine, MineApi mineApi, AsyncDaoAdapter<MapMineLog> asyncDaoAdapter, MapMineLog mineLog) {
        super(mine, mineApi, asyncDaoAdapter, mineLog);
        this.mine = mine;
        this.mineApi = mineApi;
    }

    @Override
    protected ApiCall<Void, MineFailureResponse> mineCall(List<MapMineLog> logs) {
        List<Map<String, Object>> postLogs = new ArrayList<>();
        for (MapMineLog log : logs) {
            // Logs with a null or empty map are dropped; if all of them are, an empty list is
            // still posted.
            if (log.map != null && log.map.size() > 0) {
                postLogs.add(log.map);
            }
        }
        return mineApi.log(mine.mMineId, postLogs);
    }
}

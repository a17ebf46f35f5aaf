/*
 * Stores one log in the local database and then uploads buffered logs to the log API as a single
 * batch. request() inserts the log and chains to requestAll(), which reads a batch bounded by
 * Mine.MINE_LOG_MAX_BUFFER and sends it through mineCall. The batch's rows are deleted when the
 * server accepts them or refuses them with a client error. Any other upload error rejects the
 * chain, so the rows stay for a later round. queue() instead hands this client to the base
 * executor as a dispatch task and resolves at once.
 */
package jp.co.cyberagent.base;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.api.ApiCall;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.async.BiFilter;
import jp.co.cyberagent.base.async.Filter;
import jp.co.cyberagent.base.db.AsyncDaoAdapter;
import jp.co.cyberagent.base.dto.MineFailureResponse;
import jp.co.cyberagent.base.dto.mine.AbstractMineLog;
import jp.co.cyberagent.base.util.BLog;

public abstract class AbstractLogClient<T extends AbstractMineLog> {

    private static final String TAG = AbstractLogClient.class.getSimpleName();

    private MineApi mMineApi;
    private AsyncDaoAdapter<T> mAsyncDaoAdapter;
    /**
     * The one log this client was built for; request() inserts it before any upload happens.
     */
    private T mLog;
    private Mine mMine;

    public AbstractLogClient(Mine mine, MineApi mineApi, AsyncDaoAdapter<T> asyncDaoAdapter, T log) {
        mMine = mine;
        mMineApi = mineApi;
        mAsyncDaoAdapter = asyncDaoAdapter;
        mLog = log;
    }

    /**
     * The inserted id is ignored because requestAll reads rows back from the table, so the batch
     * can also hold rows left by earlier failed rounds.
     */
    public Async<Boolean, ApiException> request() {
        return mAsyncDaoAdapter.insert(mLog)
                               .then(new AsyncFilter<Long, Boolean, ApiException>() {

                                   @Override
                                   public Async<Boolean, ApiException> filter(Long id) {
                                       return requestAll();
                                   }
                               });
    }

    /**
     * Resolves true when the table was empty, when the batch was accepted, or when it was refused
     * with a client error. Only other errors reject it, and those leave the rows in place.
     */
    Async<Boolean, ApiException> requestAll() {
        // The batch sent, kept for the failure branch, which gets no value.
        final List<T> sent = new ArrayList<>();
        return mAsyncDaoAdapter.selectAll(Mine.MINE_LOG_MAX_BUFFER)
                               .then(new AsyncFilter<List<T>, List<T>, ApiException>() {

                                   @Override
                                   public Async<List<T>, ApiException> filter(List<T> dailyLogs) {
                                       // An empty table skips the network call and passes the
                                       // empty list on, which the last step reads as nothing to
                                       // delete.
                                       if (dailyLogs.size() == 0) {
                                           return Async.resolve(dailyLogs);
                                       }
                                       sent.addAll(dailyLogs);
                                       // On success the chain carries this same list of logs
                                       // forward, so the delete step knows which rows to remove.
                                       return ApiAsync.when(mineCall(dailyLogs)).then(Async.when(dailyLogs));
                                   }
                               })
                               .then(new BiFilter<List<T>, ApiException, Async<List<T>, ApiException>>() {

                                   @Override
                                   public Async<List<T>, ApiException> filter(List<T> dailyLogs, ApiException ex) {
                                       // Runs on success and on failure alike, which lets a client
                                       // error be turned into a resolved list.
                                       if (ex != null) {
                                           if (ex.isClientError()) {
                                               BLog.v(TAG, "Client error: { code=%s, status=%s, message=\"%s\", "
                                                           + "domainId=\"%s\" }",
                                                           ex.getCode(),
                                                           ex.getStatus(),
                                                           ex.getMessage(),
                                                           ex.getDomainId());
                                               // The server will never take this batch, so it goes
                                               // to the delete loop and the chain ends with true.
                                               return Async.resolve(sent);
                                           } else {
                                               // Any error that is not a client error keeps the
                                               // batch in the table, so the next round sends it
                                               // again.
                                               return Async.reject(ex);
                                           }
                                       } else {
                                           return Async.resolve(dailyLogs);
                                       }
                                   }
                               })
                               .then(new Filter<List<T>, Boolean>() {

                                   @Override
                                   public Boolean filter(List<T> dailyLogs) {
                                       boolean lastBatched = dailyLogs.size() == 0;
                                       if (lastBatched) {
                                           return true;
                                       }

                                       for (T log : dailyLogs) {
                                           // Each delete is started with done() and its result is
                                           // not waited on, so true is returned without confirming
                                           // the rows are gone.
                                           mAsyncDaoAdapter.delete(log.getId()).done();
                                       }
                                       return true;
                                   }
                               });
    }

    /**
     * Nothing is uploaded here; the returned true only means that a dispatch task holding this
     * client was requested.
     */
    Async<Boolean, ApiException> queue() {
        mMine.getBase().getExecutor()
             .requestTask(mMine, new Mine.MineTask(Mine.TASK_DISPATCH_LOG, this));
        return Async.resolve(true);
    }

    /**
     * Builds the upload call for one batch; a subclass can override it to send the batch another
     * way.
     */
    protected ApiCall<Void, MineFailureResponse> mineCall(List<T> dailyLogs) {
        return mMineApi.log(dailyLogs);
    }
}

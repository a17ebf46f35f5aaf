/*
 * Binds the generic upload client to ActionLog rows and adds no behavior of its own.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.db.AsyncDaoAdapter;
import jp.co.cyberagent.base.dto.mine.ActionLog;

public class ActionLogClient extends AbstractLogClient<ActionLog> {

    public ActionLogClient(Mine mine, MineApi mineApi, AsyncDaoAdapter<ActionLog> asyncDaoAdapter, ActionLog log) {
        super(mine, mineApi, asyncDaoAdapter, log);
    }
}

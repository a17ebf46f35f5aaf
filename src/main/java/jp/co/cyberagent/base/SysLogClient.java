/*
 * Adds nothing to AbstractLogClient: it passes the Mine, API, DAO adapter and SysLog straight to
 * it.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.db.AsyncDaoAdapter;
import jp.co.cyberagent.base.dto.mine.SysLog;

/**
 * sys logger
 */
public class SysLogClient extends AbstractLogClient<SysLog> {

    public SysLogClient(Mine mine, MineApi mineApi, AsyncDaoAdapter<SysLog> asyncDaoAdapter, SysLog sysLog) {
        super(mine, mineApi, asyncDaoAdapter, sysLog);
    }
}

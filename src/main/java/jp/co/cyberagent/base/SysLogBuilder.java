/*
 * Collects the optional fields of one system log and builds a SysLogClient for it. build stamps
 * the log with a new UUID, the current time, level "info", the mine id given to the constructor,
 * the device id from the Mine settings and the client IP. Fields that are never set stay null.
 */
package jp.co.cyberagent.base;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import jp.co.cyberagent.base.db.AsyncDaoAdapter;
import jp.co.cyberagent.base.dto.mine.SysLog;
import jp.co.cyberagent.base.util.DateUtil;

public class SysLogBuilder {
    private static final String TAG = "jp.co.cyberagent.base.SysLogBuilder";

    private Mine mine;
    private MineApi mMineApi;
    private static final SysLog[] EMPTY_LOG = new SysLog[0];
    private static final String LEVEL = "info";

    private AsyncDaoAdapter<SysLog> mAsyncDaoAdapter;

    /**
     * Taken from the constructor argument, not from mine.
     */
    private String mineId;
    private String actionType;
    private String userToken;
    private String applicationId;
    private Map<String, Object> contents;

    public SysLogBuilder(Mine mine, String mineId, AsyncDaoAdapter<SysLog> asyncDaoAdapter) {
        this.mine = mine;
        this.mineId = mineId;
        mAsyncDaoAdapter = asyncDaoAdapter;
        mMineApi = new MineApi();
    }

    /**
     * Sets the action type of the log.
     *
     * @see jp.co.cyberagent.base.dto.mine.SysLog#action_type
     */
    public SysLogBuilder actionType(String actionType) {
        this.actionType = actionType;
        return this;
    }

    public SysLogBuilder userToken(String userToken) {
        this.userToken = userToken;
        return this;
    }

    public SysLogBuilder applicationId(String applicationId) {
        this.applicationId = applicationId;
        return this;
    }

    public SysLogBuilder contents(Map<String, Object> contents) {
        this.contents = contents;
        return this;
    }

    public SysLogClient build() {

        // Field values are read at this moment, so later setter calls do not change a log already
        // built; every call yields a new UUID and time.
        SysLog log = newSysLog(applicationId, actionType, userToken, contents);

        return new SysLogClient(mine, mMineApi, mAsyncDaoAdapter, log);
    }

    private SysLog newSysLog(String application_id, String action_type, String user_token, Map<String, Object> contents) {
        SysLog sysLog = new SysLog();
        sysLog.uuid = UUID.randomUUID().toString();
        sysLog.time = DateUtil.format(new Date());
        sysLog.level = LEVEL;
        sysLog.application_id = application_id;
        sysLog.mine_id = this.mineId;
        sysLog.action_type = action_type;
        // A missing Parrot device id becomes an empty string, while other unset fields remain
        // null.
        sysLog.device_id = mine.getSettings().getParrotDeviceId() == null ? "" : mine.getSettings().getParrotDeviceId();
        sysLog.user_token = user_token;
        sysLog.client_ip = IpUtil.getIpAddress(IpUtil.IpAddressType.values());
        sysLog.contents = contents;
        return sysLog;
    }
}

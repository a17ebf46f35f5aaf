/*
 * Persists each SysLog as one row of the sys_logs table, through MineLogDbHelper.getInstance, the
 * same helper SimpleLogDao uses. toMap keys each field by its column name and toEntity reads the
 * fields back by the same names. A new field therefore has to be added to the column constants,
 * CREATE_TABLE, toMap and toEntity together. String fields are copied as they are; only contents
 * is serialized to JSON and parsed back.
 */
package jp.co.cyberagent.base;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.base.async.Producer;
import jp.co.cyberagent.base.db.AbstractDao;
import jp.co.cyberagent.base.db.SimpleCursor;
import jp.co.cyberagent.base.dto.mine.SysLog;
import jp.co.cyberagent.base.util.JsonUtil;

class SysLogDao extends AbstractDao<SysLog> {

    private static final String COL_UUID = "uuid";
    private static final String COL_TIME = "time";
    private static final String COL_LEVEL = "level";
    private static final String COL_APPLICATION_ID = "application_id";
    private static final String COL_MINE_ID = "mine_id";
    private static final String COL_ACTION_TYPE = "action_type";
    private static final String COL_DEVICE_ID = "device_id";
    private static final String COL_USER_TOKEN = "user_token";
    private static final String COL_CONTENTS = "contents";
    private static final String COL_CLIENT_IP = "client_ip";

    /*package*/
    static final String TABLE_NAME = "sys_logs";
    /**
     * createTable receives only the column definitions below. Their order does not matter to toMap
     * or toEntity, which both work by column name.
     */
    static final String CREATE_TABLE = createTable(TABLE_NAME,
            COL_UUID + " TEXT," +
                    COL_TIME + " TEXT," +
                    COL_LEVEL + " TEXT," +
                    COL_APPLICATION_ID + " TEXT," +
                    COL_MINE_ID + " TEXT," +
                    COL_ACTION_TYPE + " TEXT," +
                    COL_DEVICE_ID + " TEXT," +
                    COL_USER_TOKEN + " TEXT," +
                    COL_CLIENT_IP + " TEXT," +
                    COL_CONTENTS + " TEXT");

    SysLogDao(Context context) {
        super(MineLogDbHelper.getInstance(context));
    }

    @Override
    protected HashMap<String, Object> toMap(SysLog sysLog) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(COL_UUID, sysLog.uuid);
        map.put(COL_TIME, sysLog.time);
        map.put(COL_LEVEL, sysLog.level);
        map.put(COL_APPLICATION_ID, sysLog.application_id);
        map.put(COL_MINE_ID, sysLog.mine_id);
        map.put(COL_ACTION_TYPE, sysLog.action_type);
        map.put(COL_DEVICE_ID, sysLog.device_id);
        map.put(COL_USER_TOKEN, sysLog.user_token);
        map.put(COL_CLIENT_IP, sysLog.client_ip);
        // contents is the only non-string field, so it is stored as JSON text.
        map.put(COL_CONTENTS, JsonUtil.toJson(sysLog.contents));
        return map;
    }

    @Override
    protected SysLog toEntity(SimpleCursor cursor) {
        SysLog sysLog = new SysLog();
        sysLog.uuid = cursor.getString(COL_UUID);
        sysLog.time = cursor.getString(COL_TIME);
        sysLog.level = cursor.getString(COL_LEVEL);
        sysLog.application_id = cursor.getString(COL_APPLICATION_ID);
        sysLog.mine_id = cursor.getString(COL_MINE_ID);
        sysLog.action_type = cursor.getString(COL_ACTION_TYPE);
        sysLog.device_id = cursor.getString(COL_DEVICE_ID);
        sysLog.user_token = cursor.getString(COL_USER_TOKEN);
        sysLog.client_ip = cursor.getString(COL_CLIENT_IP);
        // parse turns the stored JSON back into a Map, taking a new HashMap from the producer
        // whenever it asks for one.
        sysLog.contents = getSQLiteOpenHelper().parse(cursor, COL_CONTENTS, Map.class, new Producer<Map>() {
            @Override
            public Map produce() {
                return new HashMap();
            }
        });
        return sysLog;
    }

    /**
     * The cast holds because the constructor passes a MineLogDbHelper to the superclass.
     */
    private MineLogDbHelper getSQLiteOpenHelper() {
        return (MineLogDbHelper) mSQLiteOpenHelper;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

}

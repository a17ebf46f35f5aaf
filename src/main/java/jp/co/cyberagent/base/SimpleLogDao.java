/*
 * Stores each MapMineLog as one row of simple_mine_log, whose only TEXT column holds the map as
 * JSON, and rebuilds the map from that column when reading. It goes through
 * MineLogDbHelper.getInstance, the same helper SysLogDao uses.
 */
package jp.co.cyberagent.base;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.base.async.Producer;
import jp.co.cyberagent.base.db.AbstractDao;
import jp.co.cyberagent.base.db.SimpleCursor;
import jp.co.cyberagent.base.dto.mine.MapMineLog;
import jp.co.cyberagent.base.util.JsonUtil;

public class SimpleLogDao extends AbstractDao<MapMineLog> {
    private static final String COL_MAP = "map";

    /*package*/
    static final String TABLE_NAME = "simple_mine_log";
    static final String CREATE_TABLE = createTable(TABLE_NAME,
            COL_MAP + " TEXT");

    SimpleLogDao(Context context) {
        super(MineLogDbHelper.getInstance(context));
    }

    @Override
    protected HashMap<String, Object> toMap(MapMineLog log) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(COL_MAP, JsonUtil.toJson(log.map));
        return map;
    }

    @Override
    protected MapMineLog toEntity(SimpleCursor cursor) {
        MapMineLog log = new MapMineLog();
        // parse turns the stored JSON back into a Map; the producer gives it a new HashMap
        // whenever it asks for one.
        log.map = getSQLiteOpenHelper().parse(cursor, COL_MAP, Map.class, new Producer<Map>() {
            @Override
            public Map produce() {
                return new HashMap();
            }
        });
        return log;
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

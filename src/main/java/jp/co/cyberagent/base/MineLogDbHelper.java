/*
 * One shared SQLite helper owns the database holding the sys, action and simple log tables, with
 * table SQL taken from each DAO. Upgrading from any older schema version drops and recreates all
 * three tables, while a downgrade leaves them as they are. parse reads a JSON text column into an
 * object and returns a supplied default when parsing fails.
 */
package jp.co.cyberagent.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

import jp.co.cyberagent.base.async.Producer;
import jp.co.cyberagent.base.db.SimpleCursor;
import jp.co.cyberagent.base.util.BLog;
import jp.co.cyberagent.base.util.JsonUtil;

class MineLogDbHelper extends SQLiteOpenHelper {

    private static final String TAG = MineLogDbHelper.class.getSimpleName();

    private static final String DB_NAME = "Cabase.db";
    private static final int DB_VERSION = 6;

    private static MineLogDbHelper instance;

    /**
     * Synchronized so concurrent first calls still create a single instance; holding the
     * application context keeps no Activity alive.
     */
    public static synchronized MineLogDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MineLogDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    private MineLogDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        BLog.v(TAG, "create table: %s", SysLogDao.CREATE_TABLE);
        db.execSQL(SysLogDao.CREATE_TABLE);
        BLog.v(TAG, "create table: %s", ActionLogDao.CREATE_TABLE);
        db.execSQL(ActionLogDao.CREATE_TABLE);
        BLog.v(TAG, "create table: %s", SimpleLogDao.CREATE_TABLE);
        db.execSQL(SimpleLogDao.CREATE_TABLE);
    }

    /**
     * Any version change drops stored logs with no migration; raising DB_VERSION is enough to wipe
     * all three tables on existing installs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Recreate every table; stored logs are dropped
        db.execSQL("DROP TABLE IF EXISTS simple_mine_log");
        db.execSQL(SimpleLogDao.CREATE_TABLE);

        db.execSQL("DROP TABLE IF EXISTS mine_logs");
        db.execSQL(ActionLogDao.CREATE_TABLE);

        db.execSQL("DROP TABLE IF EXISTS sys_logs");
        db.execSQL(SysLogDao.CREATE_TABLE);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    /**
     * column names the column to read; text that fails to parse yields defaultValue.produce()
     * instead of an exception.
     */
    protected <T> T parse(SimpleCursor c, String column, Class<T> clazz, Producer<T> defaultValue) {
        String json = c.getString(column);
        try {
            // A null or malformed value must surface as IOException to reach the default; other
            // exceptions propagate to the caller.
            return JsonUtil.toObject(json, clazz);
        } catch (IOException e) {
            BLog.w(TAG, "Failed to parse %s: %s", column, json);
            return defaultValue.produce();
        }
    }
}

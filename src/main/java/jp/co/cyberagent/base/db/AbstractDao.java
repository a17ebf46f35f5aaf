/*
 * Maps entities of type T to rows of one SQLite table, with subclasses supplying the table name
 * and the conversions between rows, entities and column maps. Reads build a SELECT, run it on the
 * helper's database, turn each row into an entity through toEntityInternal and close the cursor; a
 * SQLException is logged and yields an empty list, null or zero instead. Each public write opens
 * its own transaction, calls the matching exec*NoTransaction helper (once per entity for lists)
 * and marks success only if nothing threw, so an exception rolls back the whole call. The _id key
 * moves between entity and row through toMapInternal and toEntityInternal.
 */
package jp.co.cyberagent.base.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.base.util.BLog;

/**
 * DAOの抽象クラス
 */
public abstract class AbstractDao<T extends AbstractEntity> {

    public static final String TAG = "AbstractDao";

    /**
     * Default primary key column; createTable always declares this column, whatever
     * getPrimaryKeyName returns.
     */
    protected static final String ID = "_id";

    /**
     * Source of the database for every query and write; each call asks it for the writable
     * database instead of keeping one.
     */
    protected final SQLiteOpenHelper mSQLiteOpenHelper;

    /**
     * DAOクラスを生成する
     *
     * @param sqLiteOpenHelper DBヘルパー
     */
    public AbstractDao(SQLiteOpenHelper sqLiteOpenHelper) {
        mSQLiteOpenHelper = sqLiteOpenHelper;
    }

    /**
     * Entityのリストを取得する
     *
     * @return Entityのリスト
     */
    public List<T> selectAll() {
        // A null end phrase adds nothing after the table name, so every row comes back with no
        // ORDER BY or LIMIT.
        return selectAll(null);
    }

    /**
     * Entityのリストを取得する(件数制限あり)
     *
     * @param limit 取得する件数の上限
     * @return Entityのリスト
     */
    public List<T> selectAll(int limit) {
        // For limit 20 the phrase is " LIMIT 20", giving "SELECT * FROM t  LIMIT 20"; the number
        // is appended as given.
        String endPhrase = " LIMIT " + limit;
        return selectAll(endPhrase);
    }

    /**
     * Entityのリストを取得する
     *
     * @param ascending false ? ID DESC
     * @return Entityのリスト
     */
    public List<T> selectAll(boolean ascending) {
        String endPhrase = null;
        if (!ascending) {
            // Only descending order is spelled out; ascending passes null, so no ORDER BY is added
            // and rows come back in whatever order SQLite returns them.
            endPhrase = "ORDER BY " + getPrimaryKeyName() + " DESC";
        }
        return selectAll(endPhrase);
    }
    
    /**
     * Entityのリストを取得する
     *
     * @param endPhrase テーブル名の後に付加する句
     * @return Entityのリスト
     */
    protected List<T> selectAll(String endPhrase) {
        List<T> result = new ArrayList<T>();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ");
        sb.append(getTableName());
        // Null or empty phrases are skipped, so callers can pass any clause that is valid after
        // the table name (ORDER BY, LIMIT, WHERE), joined by one space.
        if (!TextUtils.isEmpty(endPhrase)) {
            sb.append(' ');
            sb.append(endPhrase);
        }
        // The writable database is used even for reads; the helper may create or upgrade the
        // schema on this first call.
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sb.toString(), null);
            // moveToFirst returns false on an empty result, so the loop never runs and an empty
            // list is returned.
            boolean isFirst = cursor.moveToFirst();
            while (isFirst) {
                // The wrapper shares this cursor's position, letting subclasses read columns by
                // name; toEntityInternal then fills _id from the key column.
                result.add(toEntityInternal(new SimpleCursor(cursor)));
                isFirst = cursor.moveToNext();
            }
        } catch (SQLException ex) {
            BLog.e(TAG, ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Entityを取得する
     *
     * @param id ID
     * @return Entity
     */
    public T selectById(long id) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ");
        sb.append(getTableName());
        sb.append(" WHERE ");
        sb.append(getPrimaryKeyName());
        sb.append("=");
        // The long id is written straight into the SQL, giving e.g. "SELECT * FROM t WHERE _id=7"
        // with no bind arguments.
        sb.append(id);
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        Cursor cursor = null;
        T result = null;
        try {
            cursor = db.rawQuery(sb.toString(), null);
            // Only the first matching row is used; no match, or a logged SQLException, leaves the
            // result null.
            if (cursor.moveToFirst()) {
                result = toEntityInternal(new SimpleCursor(cursor));
            }
        } catch (SQLException ex) {
            BLog.e(TAG, ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Entityのリストを取得する
     *
     * @param where SQLのWHERE句
     * @param whereArgs WHERE句の引数
     * @return Entityのリスト
     */
    protected List<T> select(String where, String[] whereArgs) {
        List<T> result = new ArrayList<T>();
        StringBuilder sb = new StringBuilder("SELECT * FROM ");
        sb.append(getTableName());
        // The where text is inserted verbatim, and rawQuery fills its ? placeholders from
        // whereArgs in order.
        if (!TextUtils.isEmpty(where)) {
            sb.append(" WHERE ");
            sb.append(where);
        }
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sb.toString(), whereArgs);
            boolean isFirst = cursor.moveToFirst();
            while (isFirst) {
                result.add(toEntityInternal(new SimpleCursor(cursor)));
                isFirst = cursor.moveToNext();
            }
        } catch (SQLException ex) {
            BLog.e(TAG, ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
    
    /**
     * Entityの個数を取得する
     *
     * @param where SQLのWHERE句
     * @param whereArgs WHERE句の引数
     * @return Entityの個数
     */
    protected long selectCount(String where, String[] whereArgs) {
        // Zero is returned both for an empty table and when the query fails with a logged
        // SQLException.
        long result = 0;
        StringBuilder sb = new StringBuilder("SELECT count(*) FROM ");
        sb.append(getTableName());
        if (!TextUtils.isEmpty(where)) {
            sb.append(" WHERE ");
            sb.append(where);
        }
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sb.toString(), whereArgs);
            if (cursor.moveToFirst()) {
                // count(*) yields a single row, so column 0 holds the count.
                result = cursor.getLong(0);
            }
        } catch (SQLException ex) {
            BLog.e(TAG, ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Entityの個数を取得する
     *
     * @return Entityの個数
     */
    public long selectCount() {
        return selectCount(null, null);
    }

    /**
     * Entityを挿入する
     *
     * @param entity Entity
     * @return 挿入に成功 ? rowId >= 0
     */
    public long insert(T entity) {
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        // If anything throws before setTransactionSuccessful, the transaction stays unmarked and
        // endTransaction in the finally block rolls it back.
        db.beginTransaction();
        long result = -1;
        try {
            // toMapInternal includes _id only when the entity already has one (>= 0); an entity at
            // -1 leaves the key out so SQLite assigns the row id.
            HashMap<String, Object> map = toMapInternal(entity);
            result = execInsertNoTransaction(db, getTableName(), null, map);
            // executeInsert gives the new row id, or -1 if SQLite reports failure; only a valid id
            // is written back to the entity.
            if (result >= 0) {
                entity._id = result;
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            BLog.e(TAG, ex);
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Entityのリストを挿入する
     *
     * @param entities　Entity
     * @return 挿入されたレコード数(エラー -1)
     */
    public int insert(List<T> entities) {
        int count = 0;
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        // All rows share one transaction, so an exception on any entity rolls back the whole
        // batch.
        db.beginTransaction();
        try {
            for (T entity : entities){
                HashMap<String, Object> map = toMapInternal(entity);
                long result = execInsertNoTransaction(db, getTableName(), null, map);
                if (result >= 0) {
                    entity._id = result;
                    // Only inserts that returned a row id are counted; an insert reporting -1 is
                    // skipped and the loop continues.
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            BLog.e(TAG, ex);
            // -1 tells the caller the batch was rolled back.
            count = -1;
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Entityのレコードを更新する
     *
     * @param entity Entity
     * @return 更新に成功 ?
     */
    public boolean update(T entity) {
        // Matches on the entity's current _id, so an entity still at -1 matches no row.
        String where = getPrimaryKeyName() + " = ? ";
        String[] whereArgs = new String[] { Long.toString(entity._id) };
        return update(entity, where, whereArgs);
    }

    /**
     * Entityのレコードを更新する
     *
     * @param entity Entity
     * @param where SQLのWHERE句
     * @param whereArgs WHERE句の引数
     * @return 更新に成功 ?
     */
    protected boolean update(T entity, String where, String[] whereArgs) {
        boolean result = false;
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // toMap, not toMapInternal, is used, so the primary key stays out of the SET list and
            // only the other columns change.
            HashMap<String, Object> map = toMap(entity);
            // result is true whenever the statement runs without throwing; an exception leaves it
            // false.
            result = execUpdateNoTransaction(db, getTableName(), map, where,
                    whereArgs);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            BLog.e(TAG, ex);
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Entityのリストを更新する
     *
     * @param entities Entityのリスト
     * @return 更新が行われたレコード数(エラー -1)
     */
    public int update(List<T> entities) {
        // One where string serves every entity; only the bound id changes per row.
        String where = getPrimaryKeyName() + "=?";
        int count = 0;
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (T entity : entities) {
                HashMap<String, Object> map = toMap(entity);
                String[] whereArgs = new String[] { Long.toString(entity._id) };
                boolean result = execUpdateNoTransaction(db, getTableName(),
                        map, where, whereArgs);
                if (result) {
                    // Counts each entity whose update ran; execUpdateNoTransaction returns false
                    // only when toMap gave null.
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            BLog.e(TAG, ex);
            count = -1;
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Entityのレコードを挿入または更新する
     *
     * @param entity Entity
     * @return 挿入または更新に成功 ?
     */
    public boolean replace(T entity) {
        boolean result = false;
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
        	// With _id included, REPLACE overwrites the row having that id; with _id at -1 the key
        	// is omitted and SQLite adds a new row, but the entity's _id is not updated here.
        	HashMap<String, Object> map = toMapInternal(entity);
        	result = execReplaceNoTransaction(db, getTableName(), null, map);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            BLog.e(TAG, ex);
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Entityのリストを挿入または更新する
     *
     * @param entities Entityのリスト
     * @return 挿入または更新が行われたレコード数(エラー -1)
     */
    public int replace(List<T> entities) {
        int count = 0;
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (T entity : entities) {
                HashMap<String, Object> map = toMapInternal(entity);
                boolean result = execReplaceNoTransaction(db, getTableName(), null, map);
                if (result) {
                	count++;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            BLog.e(TAG, ex);
            count = -1;
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * 指定のEntityのレコードを削除する
     *
     * @param entity Entityのレコード
     * @return 削除に成功 ?
     */
    public boolean delete(T entity) {
        String where = getPrimaryKeyName() + " = ? ";
        String[] args = new String[] { Long.toString(entity._id) };
        return delete(where, args);
    }

    /**
     * 指定のEntityのレコードを削除する
     *
     * @param id ID
     * @return 削除に成功 ?
     */
    public boolean delete(long id) {
        String where = getPrimaryKeyName() + " = ? ";
        String[] args = new String[] { Long.toString(id) };
        return delete(where, args);
    }

    /**
     * Entityのレコードを全て削除する
     *
     * @return 削除に成功 ?
     */
    public boolean deleteAll() {
        // The empty where makes execDeleteNoTransaction omit WHERE and the empty array binds
        // nothing, so every row in the table is deleted.
        return delete("", new String[0]);
    }

    /**
     * Entityのレコードを削除する
     *
     * @param where SQLのWHERE句
     * @param whereArgs WHERE句の引数
     * @return 削除に成功 ?
     */
    protected boolean delete(String where, String[] whereArgs) {
        boolean result = false;
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        // Reports true whenever the DELETE runs, including when no row matched; only an exception
        // yields false.
        db.beginTransaction();
        try {
            result = execDeleteNoTransaction(db, getTableName(), where,
                    whereArgs);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            BLog.e(TAG, ex);
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Cursor -> Entity
     *
     * @param cursor Cursor
     * @return Entity
     */
    protected abstract T toEntity(SimpleCursor cursor);

    /**
     * Entity -> Map
     *
     * @param entity Entity
     * @return Map
     */
    protected abstract HashMap<String, Object> toMap(T entity);

    /**
     * テーブルの名前を返す
     *
     * @return テーブルの名前
     */
    protected abstract String getTableName();

    /**
     * プライマリキーの名前
     *
     * @return プライマリキーの名前
     */
    protected String getPrimaryKeyName() {
        // Subclasses may override this to key lookups, updates and deletes on another column, but
        // createTable still declares _id.
        return ID;
    }

    /**
     * Builds the column map for insert and replace: the subclass map plus the primary key when the
     * entity has an id, e.g. _id 5 adds "_id"→5 while -1 adds nothing. The map from toMap is
     * changed in place, so it must be mutable.
     */
    protected HashMap<String, Object> toMapInternal(T entity) {
        HashMap<String, Object> map = toMap(entity);
        if (entity._id >= 0) {
            map.put(getPrimaryKeyName(), entity._id);
        }
        return map;
    }

    /**
     * Cursor -> Entity
     *
     * @param c Cursor
     * @return Entity
     */
    protected T toEntityInternal(SimpleCursor c) {
        T entity = toEntity(c);
        // Subclasses need not read the id; the primary key column must be in the result set, or
        // getColumnIndexOrThrow throws IllegalArgumentException.
        entity._id = c.getLong(getPrimaryKeyName());

        return entity;
    }

    /**
     * createTable("users", "name TEXT") gives "CREATE TABLE IF NOT EXISTS users(_id INTEGER
     * PRIMARY KEY NOT NULL,name TEXT)"; createColumns is appended after the comma as given.
     */
    protected static String createTable(String tableName, String createColumns) {
        return "CREATE TABLE IF NOT EXISTS " + tableName
                + "(_id INTEGER PRIMARY KEY NOT NULL," + createColumns + ")";
    }

    /**
     * Builds INSERT INTO table(c1,c2,...) VALUES (?,?,...) from the map and binds values by
     * position; the caller owns any transaction. A null table or map returns -1 without touching
     * the database.
     */
    protected long execInsertNoTransaction(SQLiteDatabase db,
            String table, String nullColumnHack,
            HashMap<String, Object> values) {
        if (table == null || values == null) {
            return -1;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ");
        sql.append(table);
        sql.append('(');
        // With an empty map no columns are listed and the statement becomes INSERT INTO
        // table(nullColumnHack) VALUES (NULL).
        int size = (values != null && values.size() > 0) ? values.size() : 0;
        Object[] bindArgs = null;
        if (size > 0) {
            bindArgs = new Object[size];
            int i = 0;
            // Names and bind values come from the same pass over keySet, so the i-th column always
            // lines up with the i-th value even though HashMap order is unspecified.
            for (String colName : values.keySet()) {
                sql.append((i > 0) ? "," : "");
                sql.append(colName);
                bindArgs[i++] = values.get(colName);
            }
            sql.append(") VALUES (");
            for (i = 0; i < size; i++) {
                sql.append((i > 0) ? ",?" : "?");
            }
        } else {
            sql.append(nullColumnHack + ") VALUES (NULL");
        }
        sql.append(')');
        SQLiteStatement insertStatement = db.compileStatement(sql.toString());
        try {
            if (bindArgs != null) {
                for (int i = 0; i < size; i++) {
                    Object value = bindArgs[i];
                    // Values bind by type: null as NULL, byte[] as a blob, anything else as its
                    // toString text, e.g. Long 42 binds as "42", which an INTEGER column's
                    // affinity stores as the integer 42.
                    if (value == null) {
                        insertStatement.bindNull(i + 1);
                    } else if (value instanceof byte[]) {
                        insertStatement.bindBlob(i + 1, (byte[]) value);
                    } else {
                        insertStatement.bindString(i + 1, value.toString());
                    }
                }
            }
            // The statement is closed in the finally block whether the insert succeeds or throws.
            return insertStatement.executeInsert();
        } finally {
            insertStatement.close();
        }
    }

    /**
     * Builds UPDATE table SET c1=?,c2=? WHERE ... with the map values bound first and whereArgs
     * after them, matching the placeholder order in the SQL.
     */
    protected boolean execUpdateNoTransaction(SQLiteDatabase db,
            String table, HashMap<String, Object> values,
            String whereClause, String[] whereArgs) {
        if (table == null || values == null) {
            return false;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ");
        sql.append(table);
        sql.append(" SET ");
        int size = (values != null && values.size() > 0) ? values.size() : 0;
        // A two-column map with whereArgs {"7"} gives size 2 and bindArgsSize 3: positions 1 and 2
        // take the map values and position 3 takes "7" for the where clause's ?.
        int bindArgsSize = (whereArgs == null) ? size : (size
                + whereArgs.length);
        Object[] bindArgs = null;
        if (size > 0) {
            bindArgs = new Object[bindArgsSize];
            int i = 0;
            for (String colName : values.keySet()) {
                sql.append((i > 0) ? "," : "");
                sql.append(colName);
                sql.append("=?");
                bindArgs[i++] = values.get(colName);
            }
            if (whereArgs != null) {
                for (i = size; i < bindArgsSize; i++) {
                    bindArgs[i] = whereArgs[i - size];
                }
            }
            if (!TextUtils.isEmpty(whereClause)) {
                sql.append(" WHERE ");
                sql.append(whereClause);
            }
        }
        SQLiteStatement updateStatement = db.compileStatement(sql.toString());
        try {
            if (bindArgs != null) {
                for (int i = 0; i < bindArgsSize; i++) {
                    Object value = bindArgs[i];
                    if (value == null) {
                        updateStatement.bindNull(i + 1);
                    } else if (value instanceof byte[]) {
                        updateStatement.bindBlob(i + 1, (byte[]) value);
                    } else {
                        updateStatement.bindString(i + 1, value.toString());
                    }
                }
            }
            updateStatement.execute();
        } finally {
            updateStatement.close();
        }
        return true;
    }

    /**
     * Same construction and binding as execInsertNoTransaction but with REPLACE INTO, so a row
     * that collides on its key or a unique column is removed and the new one inserted; it returns
     * true once the statement runs instead of a row id.
     */
    protected boolean execReplaceNoTransaction(SQLiteDatabase db,
            String table, String nullColumnHack, HashMap<String, Object> values) {
        if (table == null || values == null) {
            return false;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("REPLACE INTO ");
        sql.append(table);
        sql.append('(');
        int size = (values != null && values.size() > 0) ? values.size() : 0;
        Object[] bindArgs = null;
        if (size > 0) {
            bindArgs = new Object[size];
            int i = 0;
            for (String colName : values.keySet()) {
                sql.append((i > 0) ? "," : "");
                sql.append(colName);
                bindArgs[i++] = values.get(colName);
            }
            sql.append(") VALUES (");
            for (i = 0; i < size; i++) {
                sql.append((i > 0) ? ",?" : "?");
            }
        } else {
            sql.append(nullColumnHack + ") VALUES (NULL");
        }
        sql.append(')');

        SQLiteStatement replaceStatement = db.compileStatement(sql.toString());
        try {
            if (bindArgs != null) {
                for (int i = 0; i < size; i++) {
                    Object value = bindArgs[i];
                    if (value == null) {
                        replaceStatement.bindNull(i + 1);
                    } else if (value instanceof byte[]) {
                        replaceStatement.bindBlob(i + 1, (byte[]) value);
                    } else {
                        replaceStatement.bindString(i + 1, value.toString());
                    }
                }
            }
            replaceStatement.execute();
        } finally {
            replaceStatement.close();
        }
        return true;
    }

    /**
     * Builds DELETE FROM table with an optional WHERE and binds each where argument as text, or as
     * NULL for a null entry; a null table returns false without running anything.
     */
    protected boolean execDeleteNoTransaction(SQLiteDatabase db,
            String table, String whereClause, String[] whereArgs) {
        if (table == null) {
            return false;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ");
        sql.append(table);
        if (!TextUtils.isEmpty(whereClause)) {
            sql.append(" WHERE ");
            sql.append(whereClause);
        }
        SQLiteStatement deleteStatement = db.compileStatement(sql.toString());
        try {
            if (whereArgs != null) {
                for (int i = 0; i < whereArgs.length; i++) {
                    String value = whereArgs[i];
                    if (value == null) {
                        deleteStatement.bindNull(i + 1);
                    } else {
                        deleteStatement.bindString(i + 1, value.toString());
                    }
                }
            }
            deleteStatement.execute();
        } finally {
            deleteStatement.close();
        }
        return true;
    }
}

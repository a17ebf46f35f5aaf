/*
 * Cursor wrapper adding getters that take a column name: each finds the index with
 * getColumnIndexOrThrow, which throws IllegalArgumentException for an unknown column, then calls
 * the index-based getter of the wrapped cursor at its current row.
 */
package jp.co.cyberagent.base.db;

import android.database.Cursor;
import android.database.CursorWrapper;

public class SimpleCursor extends CursorWrapper {

    public SimpleCursor(Cursor cursor) {
        super(cursor);
    }

    public double getDouble(String columnName) {
        return getDouble(getColumnIndexOrThrow(columnName));
    }

    public float getFloat(String columnName) {
        return getFloat(getColumnIndexOrThrow(columnName));
    }

    public int getInt(String columnName) {
        return getInt(getColumnIndexOrThrow(columnName));
    }

    public long getLong(String columnName) {
        return getLong(getColumnIndexOrThrow(columnName));
    }

    public short getShort(String columnName) {
        return getShort(getColumnIndexOrThrow(columnName));
    }

    public String getString(String columnName) {
        return getString(getColumnIndexOrThrow(columnName));
    }
}

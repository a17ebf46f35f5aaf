/*
 * Base entity holding only the row id, where -1 means not yet stored; the Parcel constructor and
 * writeToParcel carry just that id.
 */
package jp.co.cyberagent.base.db;

import android.os.Parcel;

public class AbstractEntity {

    /**
     * ID
     */
    long _id = -1L;

    public AbstractEntity() {}

    public AbstractEntity(Parcel in) {
        this._id = in.readLong();
    }

    protected void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
    }

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        _id = id;
    }
}

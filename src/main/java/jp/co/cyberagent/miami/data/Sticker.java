/*
 * Describes one sticker with its category, label colour, action, novelty flag and time window, and
 * makes it Parcelable so it can travel in Bundles and Intents. writeToParcel and the Parcel
 * constructor form a pair that must stay in step: fields are written and read in one fixed order,
 * and the action type travels as its integer id.
 */
package jp.co.cyberagent.miami.data;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.cyberagent.miami.type.ActionType;

public class Sticker implements Parcelable{
    private String id;
    private String thumbnailUrl;
    private ActionType actionType;
    private String category;
    private int labelColor;
    private String actionName;
    private boolean isNew;
    private long startTime;
    private long endTime;
    private boolean isEndTimeToday;

    public Sticker(String id, String thumbnailUrl, ActionType actionType, String category, int labelColor, String actionName, boolean isNew, long startTime, long endTime, boolean isEndTimeToday) {
        this.id = id;
        this.thumbnailUrl = thumbnailUrl;
        this.actionType = actionType;
        this.category = category;
        this.labelColor = labelColor;
        this.actionName = actionName;
        this.isNew = isNew;
        this.startTime = startTime;
        this.endTime = endTime;
        this.isEndTimeToday = isEndTimeToday;
    }

    public String getId() {
        return id;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public String getCategory() {
        return category;
    }

    public int getLabelColor() {
        return labelColor;
    }

    public String getActionName() {
        return actionName;
    }

    public boolean isNew() {
        return isNew;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isEndTimeToday() {
        return isEndTimeToday;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.thumbnailUrl);
        // Only the numeric id is stored; the reader rebuilds the enum through ActionType.valueOf,
        // so that mapping must round-trip. A null actionType throws here.
        dest.writeInt(this.actionType.getTypeId());
        dest.writeString(this.category);
        dest.writeInt(this.labelColor);
        // thumbnailUrl goes into the parcel a second time here. The reader consumes this slot too,
        // so removing it on one side alone would shift every later field.
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.actionName);
        // Booleans are written as one byte, 1 or 0, and any nonzero byte reads back as true.
        dest.writeByte((byte)(this.isNew ? 1 : 0));
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);
        dest.writeByte((byte)(this.isEndTimeToday ? 1 : 0));
    }

    /**
     * Required by the Parcelable contract; Android uses it to rebuild stickers, for example from
     * the list StickerSeries puts in a Bundle.
     */
    public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel wrote; the second thumbnailUrl read overwrites the
     * first with the same value.
     */
    protected Sticker(Parcel in) {
        this.id = in.readString();
        this.thumbnailUrl = in.readString();
        this.actionType = ActionType.valueOf(in.readInt());
        this.category = in.readString();
        this.labelColor = in.readInt();
        this.thumbnailUrl = in.readString();
        this.actionName = in.readString();
        this.isNew = (in.readByte() != 0);
        this.startTime = in.readLong();
        this.endTime = in.readLong();
        this.isEndTimeToday = (in.readByte() != 0);
    }
}

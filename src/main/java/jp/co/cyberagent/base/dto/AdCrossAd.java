/*
 * Holds one ad entry (status, type, size, target, overlay flag, interval and its creatives) and
 * moves it across an Android Parcel. The Parcel constructor and writeToParcel must handle the
 * fields in exactly the same order, because a Parcel carries no field names. CREATOR is what
 * AdCrossAdBulk uses to rebuild each entry of its list.
 */
package jp.co.cyberagent.base.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class AdCrossAd extends Loggable implements Parcelable {
	public int status;
	public String type;
	public List<AdCrossCreative> creatives;
	public int pid;
	public int width;
	public int height;
	public String target;
	public boolean overlay;
	public int interval;
	
	public static Parcelable.Creator<AdCrossAd> CREATOR = new Parcelable.Creator<AdCrossAd>() {
		@Override
		public AdCrossAd createFromParcel(Parcel source) {
			return new AdCrossAd(source);
		}

		@Override
		public AdCrossAd[] newArray(int size) {
			return new AdCrossAd[size];
		}
    };
	
	
	public AdCrossAd() {
	}
	
	public AdCrossAd(Parcel source) {
		status = source.readInt();
		type = source.readString();
		creatives = new ArrayList<AdCrossCreative>();
		// The creatives are rebuilt into a fresh list through AdCrossCreative.CREATOR, matching
		// writeTypedList on the write side.
		source.readTypedList(creatives, AdCrossCreative.CREATOR);
		pid = source.readInt();
		width = source.readInt();
		height = source.readInt();
		target = source.readString();
		// The boolean is carried as an int: writeToParcel stores 1 for true and 0 for false, and
		// any nonzero value reads back as true.
		overlay = source.readInt() != 0;
		interval = source.readInt();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(status);
		dest.writeString(type);
		dest.writeTypedList(creatives);
		dest.writeInt(pid);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeString(target);
		dest.writeInt(overlay ? 1 : 0);
		dest.writeInt(interval);
	}

	@Override
	public int describeContents() {
		return 0;
	}

}

/*
 * Wraps a list of AdCrossAd results so the whole batch can go through one Parcel. The list is
 * written with writeTypedList and read back element by element through AdCrossAd.CREATOR.
 */
package jp.co.cyberagent.base.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class AdCrossAdBulk extends Loggable implements Parcelable {
	public List<AdCrossAd> results;
	
	
	public static Parcelable.Creator<AdCrossAdBulk> CREATOR = new Parcelable.Creator<AdCrossAdBulk>() {
		@Override
		public AdCrossAdBulk createFromParcel(Parcel source) {
			return new AdCrossAdBulk(source);
		}

		@Override
		public AdCrossAdBulk[] newArray(int size) {
			return new AdCrossAdBulk[size];
		}
    };
	
	
	public AdCrossAdBulk() {
	}
	
	public AdCrossAdBulk(Parcel source) {
		results = new ArrayList<AdCrossAd>();
		// A new list is always created before reading, so the rebuilt object never shares a list
		// with the one that was written.
		source.readTypedList(results, AdCrossAd.CREATOR);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(results);
	}

	@Override
	public int describeContents() {
		return 0;
	}

}

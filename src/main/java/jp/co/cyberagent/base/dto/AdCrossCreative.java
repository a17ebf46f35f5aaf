/*
 * Holds one ad creative (id, texts, HTML, click and image URLs) plus a free-form string map of
 * options, and moves it across a Parcel. Because a Map cannot be written directly, the options are
 * flattened into a Bundle of indexed keys and then rebuilt on read. getTargetViewOption reads the
 * "target_view" entry of that map.
 */
package jp.co.cyberagent.base.dto;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class AdCrossCreative extends Loggable implements Parcelable {
	private static final String MAP_KEY = "map_key";
	private static final String MAP_VALUE = "map_value";
	private static final String MAP_SIZE = "map_size";

	public int cid;
	public String text;
	public String title;
	public String description;
	public String html;
	public String click_url;
	public String img_url;
	public Map<String, String> option;


	public static final Parcelable.Creator<AdCrossCreative> CREATOR
			= new Parcelable.Creator<AdCrossCreative>() {
		@Override
		public AdCrossCreative createFromParcel(Parcel source) {
			return new AdCrossCreative(source);
		}

		@Override
		public AdCrossCreative[] newArray(int size) {
			return new AdCrossCreative[size];
		}
	};


	public AdCrossCreative() {
	}

	public AdCrossCreative(Parcel source) {
		this.cid = source.readInt();
		this.text = source.readString();
		this.title = source.readString();
		this.description = source.readString();
		this.html = source.readString();
		this.click_url = source.readString();
		this.img_url = source.readString();
		// A Bundle is always written, even when option is null or empty, so this read returns one
		// whenever the data came from writeToParcel.
		Bundle bundle = source.readBundle();
		if (bundle != null) {
			this.option = new HashMap<String, String>();
			// When the map was null or empty, no size was stored, getInt returns 0 and the loop
			// does nothing. A null option therefore comes back as an empty map, not as null.
			int mapSize = bundle.getInt(MAP_SIZE);
			for (int i = 0; i < mapSize; i++) {
				this.option.put(bundle.getString(MAP_KEY + i), bundle.getString(MAP_VALUE + i));
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.cid);
		dest.writeString(this.text);
		dest.writeString(this.title);
		dest.writeString(this.description);
		dest.writeString(this.html);
		dest.writeString(this.click_url);
		dest.writeString(this.img_url);
		Bundle bundle = new Bundle();
		// Only a non-empty map writes entries. For example, {"target_view": "x"} becomes
		// map_size=1, map_key0="target_view", map_value0="x".
		if (this.option != null && this.option.isEmpty() == false) {
			bundle.putInt(MAP_SIZE, this.option.size());
			// each entry is stored under its own indexed key
			int i = 0;
			for (Map.Entry<String, String> entry : this.option.entrySet()) {
				bundle.putString(MAP_KEY + i, entry.getKey());
				bundle.putString(MAP_VALUE + i, entry.getValue());
				i++;
			}
		}
		dest.writeBundle(bundle);
	}

	/**
	 * ターゲット画面オプション設定値の取得
	 * @return ターゲット画面オプション
	 */
	public AdCrossOptionTargetView getTargetViewOption() {
		// Without an option map there is nothing to look up, so null is returned without calling
		// AdCrossOptionTargetView.of.
		if (this.option == null) {
			return null;
		}
		return AdCrossOptionTargetView.of(this.option.get("target_view"));
	}
}

/*
 * List adapter for a picture-picker's album list. Each row shows an AssetGroup's bucket name, its
 * item count with digit grouping, and a square thumbnail of its latest item loaded with Picasso.
 * Items are supplied with setItems, and an adapter with no list set reports zero rows.
 */
package jp.co.cyberagent.miami.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.List;

import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.R;
import jp.co.cyberagent.miami.data.AssetGroup;

public class MiamiAssetGroupListAdapter extends BaseAdapter {

	private Activity activity;
	private List<AssetGroup> items;
	private String selectedBucketId;
	
	public MiamiAssetGroupListAdapter(Activity activity) {
		this.activity = activity;
		selectedBucketId = null;
	}
	
	@Override
	public int getCount() {
		if (items == null) {
			return 0;
		} else {
			return items.size();
		}
	}

	@Override
	public Object getItem(int position) {
		// An unset list or a position past the end yields null instead of an exception.
		if (items != null && items.size() > position) {
			return items.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so row ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, and convertView is not reused.
		RelativeLayout ret = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.asset_group_list_row,
                null);

		AssetGroup assetGroup = (AssetGroup)getItem(position);

		TextView tw = ret.findViewById(R.id.picture_picker_asset_group_name);
		tw.setText(assetGroup.getBucketName());

		tw = ret.findViewById(R.id.picture_picker_assetgroup_content_count);
		// Grouping separators come from the pattern, so a count of 1234567 shows as "1,234,567".
		DecimalFormat myformatter = new DecimalFormat("###,###,###,###");
		tw.setText("" + myformatter.format(assetGroup.getCount()));

		int height = MiamiHelper.getPixel(R.dimen.picture_picker_assetgroup_row_height);

		// サムネイル
		ImageView assetThumnail = ret.findViewById(R.id.picture_picker_assetgroup_thumbnail);
		// The thumbnail is resized to a square of the row-height dimension in pixels and
		// center-cropped, so it fills the row height.
		Picasso.with(this.activity).load(assetGroup.getLatestOne().getContentUri()).centerCrop()
				.resize(height, height).into(assetThumnail);

		TextView disclo = ret.findViewById(R.id.picture_picker_assetgroup_disclosure);
		disclo.setTypeface(MiamiHelper.getMiamiFont());
		
		return ret;
	}
	
	public void setItems(List<AssetGroup> items) {
		this.items = items;
	}
	
	public void setSelectedBucketId(String selectedBucketId) {
		this.selectedBucketId = selectedBucketId;
	}
}

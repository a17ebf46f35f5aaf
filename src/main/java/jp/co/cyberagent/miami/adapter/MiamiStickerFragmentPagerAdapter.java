/*
 * Feeds a FragmentStatePagerAdapter from an in-memory list of StickerSeries, one page per series
 * in the order they were added with addItem. When a page is needed, getItem builds a new
 * MiamiStickerFragment from that series' bundle and hands it the two listeners stored at that
 * moment. Because those listeners are copied into each fragment as it is created, set them before
 * the pager first asks for pages.
 */
package jp.co.cyberagent.miami.adapter;

import android.app.Fragment;
import android.app.FragmentManager;

import androidx.legacy.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.miami.data.Sticker;
import jp.co.cyberagent.miami.data.StickerSeries;
import jp.co.cyberagent.miami.widget.MiamiStickerFragment;

public class MiamiStickerFragmentPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Page index equals list index, so getItem, getPageIcon, getSeries and setStickers all expect
	 * 0 <= position < getCount().
	 */
	private List<StickerSeries> items = new ArrayList<>();
	private MiamiStickerFragment.OnClickStickerListener onClickStickerListener;
	private MiamiStickerFragment.OnClickGotoSceneListener onClickGotoSceneListener;

	public MiamiStickerFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		StickerSeries item = items.get(position);

		MiamiStickerFragment fragment = new MiamiStickerFragment();
		fragment.setArguments(item.createBundle());
		// The listeners are read at build time, so pages built before a later setter call keep the
		// previous listener, which may be null.
		fragment.setOnClickStickerListener(onClickStickerListener);
		fragment.setOnClickGotoSceneListener(onClickGotoSceneListener);
		return fragment;
	}

	public CharSequence getPageIcon(int position) {
		return items.get(position).getIcon();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public void addItem(StickerSeries item) {
		items.add(item);
	}

	public StickerSeries getSeries(int position) {
		return items.get(position);
	}

	public void setStickers(int position, List<Sticker> stickerList) {
		// Updates the stored series in place; an out-of-range position throws
		// IndexOutOfBoundsException.
		items.get(position).setStickerList(stickerList);
	}

	public void setOnClickStickerListener(MiamiStickerFragment.OnClickStickerListener onClickStickerListener) {
		this.onClickStickerListener = onClickStickerListener;
	}

	public void setOnClickGotoSceneListener(MiamiStickerFragment.OnClickGotoSceneListener onClickGotoSceneListener) {
		this.onClickGotoSceneListener = onClickGotoSceneListener;
	}
}

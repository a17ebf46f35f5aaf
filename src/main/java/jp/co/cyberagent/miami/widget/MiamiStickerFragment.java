/*
 * A Fragment that shows one sticker series as a grid. onCreateView rebuilds the series from the
 * arguments bundle and returns a FrameLayout holding a GridView whose adapter lists that series'
 * stickers, plus an empty view for history and coordinate series. A tapped item goes to the
 * sticker listener, and the coordinate empty view's buttons send scene paths to the scene
 * listener. refreshWithStickers and setTransitionButtonEnabled update both the series and the
 * views, and they do nothing until onCreateView has set series and gridView.
 */
package jp.co.cyberagent.miami.widget;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.R;
import jp.co.cyberagent.miami.adapter.MiamiStickerAdapter;
import jp.co.cyberagent.miami.data.Sticker;
import jp.co.cyberagent.miami.data.StickerSeries;
import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;
import jp.co.cyberagent.miami.type.SeriesType;

public class MiamiStickerFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final MiamiLogger log = LoggerFactory.getGeneral(MiamiStickerFragment.class);

    private GridView gridView;
    private StickerSeries series;

    /**
     * A new adapter is built instead of updating the old one. The list is also stored in series,
     * so onItemClick indexes the same list the grid shows.
     */
    public void refreshWithStickers(List<Sticker> stickerList) {
        if (series != null && gridView != null) {
            series.setStickerList(stickerList);
            MiamiStickerAdapter adapter = new MiamiStickerAdapter(getActivity());
            adapter.setItem(stickerList);
            gridView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    public void setTransitionButtonEnabled(boolean enabled) {
        if (series != null && gridView != null) {
            series.setTransitionButtonEnabled(enabled);
            // For COORDINATE, createEmptyView always builds an empty view with both buttons, so
            // getEmptyView has something to search.
            if (series.getSeriesType() == SeriesType.COORDINATE) {
                View emptyView = gridView.getEmptyView();
                Button toDressup = emptyView.findViewById(R.id.go_to_dressup);
                Button toShop = emptyView.findViewById(R.id.go_to_shop);
                toDressup.setEnabled(enabled);
                toShop.setEnabled(enabled);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // series must be set before createStickerView, which reads this.series for the adapter.
        series = StickerSeries.CreateFromBundle(getArguments());
        return createStickerView(inflater, series);
    }

    private View createStickerView(LayoutInflater inflater, StickerSeries series) {
        FrameLayout frameLayout = new FrameLayout(getActivity());
        gridView = createStickerGrid(inflater, series);
        MiamiStickerAdapter adapter = new MiamiStickerAdapter(getActivity());
        adapter.setItem(this.series.getStickerList());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        frameLayout.addView(gridView);
        View empty = createEmptyView(inflater, series);
        if (empty != null) {
            frameLayout.addView(empty);
            // Once registered, the AdapterView shows this view in place of the grid whenever the
            // adapter is empty.
            gridView.setEmptyView(empty);
        }
        return frameLayout;
    }

    /**
     * Picks a layout by series type and pads it so the columns are centred. Example with
     * COORDINATE, window 1080, width 300, space 30: columnNum = 1050 / 330 = 3, padding = (1080 -
     * 900 - 60) / 2 = 60, and 60 + 3 × 300 + 2 × 30 + 60 = 1080.
     */
    private GridView createStickerGrid(LayoutInflater inflater, StickerSeries series) {

        GridView grid;

        if (series.getSeriesType() == SeriesType.COORDINATE) {
            grid = (GridView)inflater.inflate(R.layout.coordinate_action_grid, null);

            int winwidth = MiamiHelper.getWinWidth();
            int width = MiamiHelper.getPixel(R.dimen.coordinate_action_grid_width);
            int space = MiamiHelper.getPixel(R.dimen.grid_space);
            int columnWidth = width + space;
            int columnNum = (winwidth - space) / columnWidth;
            // The middle product recomputes columnNum inline, so the padding is half of what is
            // left after the columns and the gaps between them.
            int paddingHorizontal = (winwidth - ( ((winwidth - space) / columnWidth) * width) - (space * (columnNum - 1))) / 2;
            grid.setPadding(paddingHorizontal, space, paddingHorizontal, space);
            grid.setHorizontalSpacing(space);
            grid.setVerticalSpacing(space);
        } else {
            grid = (GridView)inflater.inflate(R.layout.sticker_grid, null);

            // 幅の設定
            int winwidth = MiamiHelper.getWinWidth();
            int width = MiamiHelper.getPixel(R.dimen.sticker_grid_width);
            // A fixed 20 pixels, not a dimension resource.
            int space = 20;
            int columnWidth = width + space;
            int columnNum = (winwidth - space) / columnWidth;
            // Side padding equals the column spacing, so all gaps match. Example: window 1080,
            // width 200: columnNum = 1060 / 220 = 4, padding = (1080 - 800) / 5 = 56, and 5 × 56 +
            // 800 = 1080.
            int paddingHorizontal = (winwidth - (width * columnNum)) / (columnNum + 1);
            grid.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
            grid.setHorizontalSpacing(paddingHorizontal);
        }
        return grid;
    }

    /**
     * Returns null for every series type other than history and coordinate, so those grids have no
     * empty view.
     */
    private View createEmptyView(LayoutInflater inflater, StickerSeries series) {
        SeriesType type = series.getSeriesType();

        View theView;

        if (type == SeriesType.HISTORY_STICKER) {
            theView = inflater.inflate(R.layout.history_sticker_empty, null);
            TextView clock = theView.findViewById(R.id.clock_icon);
            clock.setTypeface(MiamiHelper.getMiamiFont());
        } else if (type == SeriesType.COORDINATE) {
            theView = inflater.inflate(R.layout.coordinate_action_empty, null);
            Button toDressup = theView.findViewById(R.id.go_to_dressup);
            // Both buttons start from the series flag, which setTransitionButtonEnabled later
            // changes.
            toDressup.setEnabled(series.isTransitionButtonEnabled());
            toDressup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickGotoScene("/scene/dressup");
                }
            });
            Button toShop = theView.findViewById(R.id.go_to_shop);
            toShop.setEnabled(series.isTransitionButtonEnabled());
            toShop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickGotoScene("/scene/shop/act");
                }
            });
            TextView play = theView.findViewById(R.id.play_icon);
            play.setTypeface(MiamiHelper.getMiamiFont());
        } else {
            theView = null;
        }
        return theView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes the series list, which is the same list the adapter was given; the id
        // is sent with isResourceId false.
        Sticker sticker = series.getStickerList().get(position);
        onClickSticker(sticker.getId(), series.getSeriesType(), false);
    }

    public interface OnClickStickerListener {
        void onClickSticker(String resId, SeriesType seriesType, boolean isResourceId);
    }

    private OnClickStickerListener onClickStickerListener;

    /**
     * Does nothing when no listener is set; the same holds for onClickGotoScene.
     */
    private void onClickSticker(String resId, SeriesType seriesType, boolean isResourceId) {
        if(onClickStickerListener != null) {
            onClickStickerListener.onClickSticker(resId, seriesType, isResourceId);
        }
    }

    public void setOnClickStickerListener(OnClickStickerListener listener) {
        onClickStickerListener = listener;
    }

    public interface OnClickGotoSceneListener {
        void onClickGotoScene(String url);
    }

    private OnClickGotoSceneListener onClickGotoSceneListener;

    private void onClickGotoScene(String url) {
        if(onClickGotoSceneListener != null) {
            onClickGotoSceneListener.onClickGotoScene(url);
        }
    }

    public void setOnClickGotoSceneListener(OnClickGotoSceneListener listener) {
        onClickGotoSceneListener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // A fixed entry is added before the superclass saves, so the saved bundle always holds at
        // least this key.
        savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(savedInstanceState);
    }

}

/*
 * Groups stickers under a series icon and type, with a flag for a transition button, and converts
 * the whole series to and from an Android Bundle. createBundle and CreateFromBundle share the keys
 * icon, seriesType, stickers and transitionButtonEnabled, so a key renamed in one must change in
 * the other. Stickers cross the Bundle through Sticker's Parcelable support, and the series type
 * travels as its integer id.
 */
package jp.co.cyberagent.miami.data;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;
import jp.co.cyberagent.miami.type.SeriesType;

public class StickerSeries {
    private static final MiamiLogger log = LoggerFactory.getGeneral(StickerSeries.class);
    private String icon;
    private SeriesType seriesType;
    /**
     * Null until setStickerList is called; the constructor does not create it.
     */
    private List<Sticker> stickerList;
    private boolean transitionButtonEnabled;

    public StickerSeries(String icon, SeriesType seriesType, boolean transitionButtonEnabled) {
        this.icon = icon;
        this.seriesType = seriesType;
        this.transitionButtonEnabled = transitionButtonEnabled;
    }

    public String getIcon() {
        return icon;
    }

    public SeriesType getSeriesType() {
        return seriesType;
    }

    public void setStickerList(List<Sticker> stickerList) {
        this.stickerList = stickerList;
    }

    public List<Sticker> getStickerList() {
        return stickerList;
    }

    public void setTransitionButtonEnabled(boolean isEnabled)
    {
        transitionButtonEnabled = isEnabled;
    }

    public boolean isTransitionButtonEnabled()
    {
        return transitionButtonEnabled;
    }

    public Bundle createBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("icon", icon);
        bundle.putInt("seriesType", seriesType.getTypeId());
        // The list is copied into an ArrayList because the Bundle method takes that type; a null
        // list throws NullPointerException here.
        bundle.putParcelableArrayList("stickers",new ArrayList<>(this.stickerList));
        bundle.putBoolean("transitionButtonEnabled", transitionButtonEnabled);

        return bundle;
    }

    /**
     * Any exception while reading is logged as a warning and replaced by a default series: empty
     * icon, SeriesType.UNKNOWN, button enabled and an empty sticker list.
     */
    public static StickerSeries CreateFromBundle(Bundle bundle) {
            try {
                String icon = bundle.getString("icon");
                SeriesType seriesType = SeriesType.valueOf(bundle.getInt("seriesType"));
                boolean transitionButtonEnabled = bundle.getBoolean("transitionButtonEnabled");
                StickerSeries stickerSeries = new StickerSeries(icon, seriesType, transitionButtonEnabled);
                stickerSeries.setStickerList(bundle.getParcelableArrayList("stickers"));

                return stickerSeries;
            }
            catch (Exception e) {
                log.warning(e.getMessage());
            }

            StickerSeries stickerSeries = new StickerSeries("", SeriesType.UNKNOWN, true);
            stickerSeries.setStickerList(new ArrayList<Sticker>());

            return stickerSeries;
    }
}

/*
 * Builds the cells of the sticker picker from a list given through setItem. Positions outside the
 * list fall back to a placeholder BALLOON_ONLY sticker with empty strings and zero numbers, so the
 * getters never index out of range. createView picks the layout by action type: ACTION and
 * BALLOON_ONLY share the sticker cell, and COORDINATE uses the coordinate cell. Both cells load
 * the thumbnail with Picasso at a size set by dimension resources, and hide the progress view when
 * the load succeeds.
 */
package jp.co.cyberagent.miami.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.R;
import jp.co.cyberagent.miami.data.Sticker;
import jp.co.cyberagent.miami.type.ActionType;

@SuppressWarnings("synthetic-access")
public class MiamiStickerAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Stays null until setItem is called, and getCount reports 0 while it is null.
     */
    private List<Sticker> item;

    public MiamiStickerAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setItem(List<Sticker> item) {
        this.item = item;
    }

    @Override
    public int getCount() {
        return item != null ? item.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        if (pos < 0 || pos >= getCount()) {
            // Out-of-range positions return a new placeholder sticker rather than throwing.
            return new Sticker("", null, ActionType.BALLOON_ONLY, "", 0, "", false, 0L, 0L, false);
        }
        return item.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        if (pos < 0 || pos >= getCount()) {
            return 0L;
        }
        // The id is the hash code of the sticker's id string, and out-of-range positions report 0.
        return item.get(pos).getId().hashCode();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (position < 0 || position >= getCount()) {
            return createView(new Sticker("", null, ActionType.BALLOON_ONLY, "", 0, "", false, 0L, 0L, false), activity.getLayoutInflater());
        }
        return createView(item.get(position), activity.getLayoutInflater());
    }

    private View createView(Sticker sticker, LayoutInflater layoutInflater) {
        // A type other than these three yields no view (null).
        switch (sticker.getActionType()) {
        case ACTION:
            return createSticker(sticker, layoutInflater);
        case COORDINATE:
            return createActionCoordinate(sticker, layoutInflater);
        case BALLOON_ONLY:
            return createSticker(sticker, layoutInflater);
        default:
            return null;
        }
    }

    private View createSticker(final Sticker sticker, LayoutInflater layoutInflater) {
        final FrameLayout stickerView = (FrameLayout)layoutInflater.inflate(R.layout.sticker, null);
        ImageView stickerImg = stickerView.findViewById(R.id.sticker_image);
        // getDimension returns pixels as a float. The cast truncates it to the int size passed to
        // resize.
        int stickerWidth = (int)activity.getResources().getDimension(R.dimen.sticker_image_width);
        int stickerHeight = (int)activity.getResources().getDimension(R.dimen.sticker_image_height);

        String thumbnailUrl = sticker.getThumbnailUrl();
        Picasso.with(activity).load(thumbnailUrl).resize(stickerWidth, stickerHeight).into(stickerImg, new Callback() {
            @Override
            public void onSuccess() {
                stickerView.findViewById(R.id.sticker_progress).setVisibility(View.INVISIBLE);
            }
            @Override
            public void onError() {
            }
        });
        TextView newIcon = stickerView.findViewById(R.id.new_icon);
        newIcon.setTypeface(MiamiHelper.getMiamiFont());
        // INVISIBLE rather than GONE keeps the space of the hidden badge in the layout.
        if (!sticker.isNew()) {
            newIcon.setVisibility(View.INVISIBLE);
        }
        TextView playIcon = stickerView.findViewById(R.id.play_icon);
        playIcon.setTypeface(MiamiHelper.getMiamiFont());
        // createSticker is reached only for ACTION and BALLOON_ONLY, so the play icon shows only
        // for ACTION stickers.
        if (sticker.getActionType() == ActionType.BALLOON_ONLY) {
            playIcon.setVisibility(View.INVISIBLE);
        }
        TextView endTimeText = stickerView.findViewById(R.id.end_time_text);
        // getEndTime is in seconds and Date expects milliseconds. For example, 1 becomes 1000 ms.
        long endTime = sticker.getEndTime() * 1000L;
        // Formats the month and day followed by まで, using the device's default time zone and
        // locale.
        DateFormat df = new SimpleDateFormat("MM月dd日まで");
        String formated = df.format(new Date(endTime));
        endTimeText.setText(formated);
        // The text is drawn in the rose colour when the sticker ends today, and in the medium-dark
        // colour otherwise.
        endTimeText.setTextColor(MiamiHelper.getColor(sticker.isEndTimeToday() ? R.color.V2_MIAMI_ROSE_DARK : R.color.V2_MEDIUMDARK_STRONG));
        // A zero end time is still formatted, but the text is hidden.
        if (endTime == 0) {
            endTimeText.setVisibility(View.INVISIBLE);
        }
        return stickerView;
    }

    private View createActionCoordinate(final Sticker sticker, LayoutInflater layoutInflater) {
        // The coordinate layout reuses the sticker_progress id for its progress view.
        final RelativeLayout coordinateView = (RelativeLayout)layoutInflater.inflate(R.layout.coordinate_action, null);
        ImageView coorImg = coordinateView.findViewById(R.id.action_coordinate_image);
        int stickerWidth = (int)activity.getResources().getDimension(R.dimen.coordinate_action_width);
        int stickerHeight = (int)activity.getResources().getDimension(R.dimen.coordinate_action_height);
        String thumbnailUrl = sticker.getThumbnailUrl();
        Picasso.with(activity).load(thumbnailUrl).resize(stickerWidth, stickerHeight).into(coorImg, new Callback() {
            @Override
            public void onSuccess() {
                coordinateView.findViewById(R.id.sticker_progress).setVisibility(View.INVISIBLE);
            }
            @Override
            public void onError() {
            }
        });

        TextView actionName = coordinateView.findViewById(R.id.action_name);
        actionName.setText(sticker.getActionName());
        return coordinateView;
    }
}

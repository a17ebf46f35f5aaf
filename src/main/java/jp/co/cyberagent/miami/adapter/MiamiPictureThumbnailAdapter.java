/*
 * Supplies picture-picker grid cells and loads thumbnails off the main thread. getView uses a
 * cached bitmap for the position when one exists. Otherwise it submits a task to a four-thread
 * pool that reads the MediaStore mini thumbnail, falls back to a synchronous Picasso load, caches
 * the result, and sets it on the UI thread with a fade-in. Cached bitmaps go first to a bounded
 * queue. Entries pushed out move into a second bounded queue, and only those pushed out of that
 * one are recycled. currentIndex picks the cell drawn as selected, and applySelectedCell moves the
 * indicator to a tapped cell.
 */
package jp.co.cyberagent.miami.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.cyberagent.miami.R;
import jp.co.cyberagent.miami.data.Asset;
import jp.co.cyberagent.miami.data.ThumbnailCache;
import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;

public class MiamiPictureThumbnailAdapter extends BaseAdapter {

    private static final MiamiLogger log = LoggerFactory.getGeneral(MiamiPictureThumbnailAdapter.class);

    /**
     * The capacity of each queue, so up to 200 bitmaps can stay in memory before the oldest is
     * recycled.
     */
    private static final int CACHE_MAX_LENGTH = 100;

    private List<Asset> items;
    private Queue<ThumbnailCache> caches;
    private Queue<ThumbnailCache> removedCaches;
    private int currentIndex;
    private Activity activity;
    private View selectedIndicator;
    private ExecutorService asyncLoader = Executors.newFixedThreadPool(4);

    public MiamiPictureThumbnailAdapter(Activity activity) {
        super();
        this.activity = activity;
        currentIndex = 0;
        caches = new ArrayBlockingQueue<ThumbnailCache>(CACHE_MAX_LENGTH);
        removedCaches = new ArrayBlockingQueue<ThumbnailCache>(CACHE_MAX_LENGTH);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int pos) {
        // Returns null when no items are set or pos is at or past the end.
        return items != null && items.size() > pos ? items.get(pos) : null;
    }

    @Override
    public long getItemId(int pos) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final Asset asset = (Asset)getItem(position);
        final FrameLayout pictureThumbnailCell = (FrameLayout)activity.getLayoutInflater().inflate(R.layout.picture_picker_thumbnail_cell, null);
        final ImageView thumbnailImg = pictureThumbnailCell.findViewById(R.id.picture_picker_thumbnail);
        ThumbnailCache cache = null;
        // A linear scan over the cache. If several entries share the position, the one found last
        // in queue order is used.
        for (ThumbnailCache c: caches) {
            if (c.getPosition() == position) {
                cache = c;
            }
        }
        // On a miss the cell is returned empty, and the image arrives later from the pool.
        if (cache == null) {
            asyncLoader.submit(new Runnable() {
                @Override
                public void run() {
                    Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), Long.valueOf(asset.getThumbnailId()), MediaStore.Images.Thumbnails.MINI_KIND, null);
                    if (thumbnail == null) {
                        try {
                            // Synchronous Picasso load, allowed here because it runs off the main
                            // thread, to the cell's size from its layout (the view may not be laid
                            // out yet). On failure the thumbnail stays null, and the null is still
                            // cached.
                            thumbnail = Picasso.with(activity).load(asset.getContentUri()).centerCrop().resize(thumbnailImg.getLayoutParams().width, thumbnailImg.getLayoutParams().height).get();
                        } catch (IOException e) {
                            log.debug(e.getMessage());
                        }
                    }
                    // A later getView for this position finds this entry and shows its bitmap,
                    // even a null one, without loading again.
                    ThumbnailCache cache = new ThumbnailCache(thumbnail, position);
                    // キューのサイズがMaxの場合はスタックからPopされたものを回収する
                    if (!caches.offer(cache)) {
                        // For example, when the cache holds 100 entries, its oldest entry moves to
                        // removedCaches. If that queue is also full, its own oldest bitmap is
                        // recycled first to make room.
                        ThumbnailCache c = caches.remove();
                        if (!removedCaches.offer(c)) {
                            safeClearCache(removedCaches.remove());
                            removedCaches.offer(c);
                        }
                        caches.offer(cache);
                    }
                    final Bitmap bitmap = thumbnail;
                    // View changes must run on the main thread. thumbnailImg is the image view of
                    // the cell that this getView call created.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            thumbnailImg.setImageBitmap(bitmap);
                            thumbnailImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fadein);
                            thumbnailImg.startAnimation(anim);
                        }
                    });
                }
            });
        } else {
            thumbnailImg.setImageBitmap(cache.getCache());
            thumbnailImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        boolean selected = currentIndex == position;
        View indicator = pictureThumbnailCell.findViewById(R.id.picture_picker_thumbnail_selected_indicator);
        if (selected) {
            // Remembers the selected cell's indicator, so that applySelectedCell can clear it
            // later.
            selectedIndicator = indicator;
        }
        indicator.setSelected(selected);
        return pictureThumbnailCell;
    }

    /**
     * Recycles every bitmap in both queues, then starts over with new empty queues of the same
     * capacity.
     */
    public void clearCache() {
        for (ThumbnailCache c: caches) {
            safeClearCache(c);
        }
        caches.clear();
        for (ThumbnailCache c: removedCaches) {
            safeClearCache(c);
        }
        removedCaches.clear();
        caches = new ArrayBlockingQueue<ThumbnailCache>(CACHE_MAX_LENGTH);
        removedCaches = new ArrayBlockingQueue<ThumbnailCache>(CACHE_MAX_LENGTH);
    }

    /**
     * Skips null entries, null bitmaps and bitmaps that are already recycled, so an entry can be
     * cleared more than once.
     */
    private void safeClearCache(ThumbnailCache c) {
        if (c == null) {
            return;
        }
        Bitmap bitmap = c.getCache();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public void setItems(List<Asset> items) {
        this.items = items;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * selectedIndicator must already be set, so getView must have bound the currentIndex cell
     * first. This method does not change currentIndex, which getView uses when it rebinds cells;
     * setCurrentIndex sets that separately.
     */
    public void applySelectedCell(View v) {
        selectedIndicator.setSelected(false);
        selectedIndicator.invalidate();
        selectedIndicator = v.findViewById(R.id.picture_picker_thumbnail_selected_indicator);
        selectedIndicator.setSelected(true);
    }

}

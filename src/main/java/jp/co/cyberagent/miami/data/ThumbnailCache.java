/*
 * Pairs a bitmap with the integer position it was made for; both are fixed at construction.
 */
package jp.co.cyberagent.miami.data;

import android.graphics.Bitmap;

public class ThumbnailCache {
    private int position;
    private Bitmap cache;

    public ThumbnailCache(Bitmap bitmap, int position) {
        this.cache = bitmap;
        this.position = position;
    }

    public Bitmap getCache() {
        return cache;
    }

    public int getPosition() {
        return position;
    }
}

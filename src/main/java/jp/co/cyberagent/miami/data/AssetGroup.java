/*
 * Describes one media bucket: its id, name, Uri, the latest asset in it and an item count. The
 * count is not derived here; it starts at 0 and holds whatever a caller passes to setCount.
 */
package jp.co.cyberagent.miami.data;

import android.net.Uri;

public class AssetGroup {
    private String bucketId;
    private String bucketName;
    private Uri uri;
    private int count;
    private Asset latestOne;

    public AssetGroup(String bucketId, String bucketName, Uri uri, Asset latestOne) {
        this.bucketId = bucketId;
        this.bucketName = bucketName;
        this.uri = uri;
        this.latestOne = latestOne;
        this.count = 0;
    }

    public String getBucketId() {
        return bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Embeds the latest asset's own description in braces; uri must be non-null or this throws.
     */
    @Override
    public String toString() {
        String descriptionString;
        descriptionString = "Bucket ID: " + bucketId + ", Bucket Name: " + bucketName + ", Uri: " + uri.toString() + ", Count: " + String.valueOf(count) + ", ";
        descriptionString += "Asset: {" + latestOne + "}";
        return descriptionString;
    }

    public Asset getLatestOne() {
        return latestOne;
    }
}

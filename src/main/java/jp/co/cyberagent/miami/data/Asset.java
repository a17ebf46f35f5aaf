/*
 * Holds one media item: identifiers, content Uri, title and MIME type. Helpers turn the MIME type
 * into a file extension and a bitmap compression format. Both helpers compare against the
 * platform's MIME mapping for jpg and png, so they agree on which type counts as which.
 */
package jp.co.cyberagent.miami.data;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;

public class Asset {
    private String id;
    private String thumbnailId;
    private Uri contentUri;
    private String title;
    private String mimeType;

    public Asset(String id, String thumbnailId, Uri contentUri, String title, String mimeType) {
        this.id = id;
        this.thumbnailId = thumbnailId;
        this.contentUri = contentUri;
        this.title = title;
        this.mimeType = mimeType;
    }

    public String getId() {
        return id;
    }

    public String getThumbnailId() {
        return thumbnailId;
    }

    public Uri getContentUri() {
        return contentUri;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "Asset ID: " + id + ", Asset Name: " + title + ", Uri: " + contentUri.toString();
    }

    /**
     * Returns ".jpg" or ".png" for those types and an empty string for any other, such as
     * image/webp; a null mimeType throws NullPointerException.
     */
    public String getExtension() {
        if (mimeType.equals(MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg"))) {
            return ".jpg";
        } else if (mimeType.equals(MimeTypeMap.getSingleton().getMimeTypeFromExtension("png"))) {
            return ".png";
        }

        return "";
    }

    /**
     * Unlike getExtension, unmatched types fall back to PNG rather than to an empty value.
     */
    public Bitmap.CompressFormat getCompressFormat() {
        if (mimeType.equals(MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg"))) {
            return Bitmap.CompressFormat.JPEG;
        } else if (mimeType.equals(MimeTypeMap.getSingleton().getMimeTypeFromExtension("png"))) {
            return Bitmap.CompressFormat.PNG;
        }

        return Bitmap.CompressFormat.PNG;
    }
}

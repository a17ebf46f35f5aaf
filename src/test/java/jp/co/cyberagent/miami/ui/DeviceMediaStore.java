/*
 * Stands in for the media provider while the picker tests run, keeping all rows in one static
 * in-memory database. install() must come first: it drops the previous table, creates a new one
 * and registers the provider. add and addUnreadable then write a file under dir/album and insert a
 * row for it. query, getType and openFile read those rows back, whichever provider instance the
 * resolver happens to call.
 */
package jp.co.cyberagent.miami.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Plays the device's MediaStore for the picker tests (Robolectric has none): an images table the
 * test fills with files it writes, answering queries with SQL as the real provider does, and
 * opening an image's file for reading.
 */
public class DeviceMediaStore extends ContentProvider {
    /**
     * Static, so rows inserted by the static add methods reach whatever instance Robolectric
     * constructs; it is null until the first install.
     */
    private static SQLiteDatabase db;

    /**
     * Closing the old database before replacing it gives every test an empty table, and
     * SQLiteDatabase.create(null) builds the new one in memory only.
     */
    static void install() {
        if (db != null) {
            db.close();
        }
        db = SQLiteDatabase.create(null);
        // list never sets orientation, hence its default of 0; _id, as INTEGER PRIMARY KEY, is
        // filled in insert order (1, 2, 3 on a fresh table), which is the id an item URI carries.
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_id TEXT, bucket_display_name TEXT,"
                + " title TEXT, mime_type TEXT, date_added INTEGER, _data TEXT, orientation INTEGER DEFAULT 0)");
        // Registering under MediaStore.AUTHORITY routes resolver calls on media URIs to this
        // class.
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        warmUpNativeGraphics();
    }

    /**
     * Robolectric's native graphics set up their JNI class table on first use of a file
     * descriptor, and that setup can abort the JVM when it first runs on several threads at once
     * (the thumbnail loaders). Doing it once here, on the test thread, keeps it off them.
     */
    private static void warmUpNativeGraphics() {
        // /dev/null yields no bytes, so the decode returns no bitmap; only the descriptor path it
        // goes through matters, and its result is dropped.
        try (FileInputStream in = new FileInputStream("/dev/null")) {
            BitmapFactory.decodeFileDescriptor(in.getFD());
        } catch (IOException e) {
            // A failure here fails the test at install, not later on a loader thread.
            throw new AssertionError(e);
        }
    }

    /** Writes an image file of one colour into the album and lists it. */
    static void add(File dir, String album, String name, int color, int width, int height, long dateAdded) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The check is case-sensitive: "a.png" is written as PNG while "a.PNG" or "a.jpg" become
        // JPEG, and list applies the same test, so the listed mime type matches the bytes.
        boolean png = name.endsWith(".png");
        try (FileOutputStream out = new FileOutputStream(file(dir, album, name))) {
            // Quality 95 affects only JPEG; PNG is lossless and ignores it.
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        list(dir, album, name, dateAdded);
    }

    /** Lists a file that is no image at all, as a damaged one would be. */
    static void addUnreadable(File dir, String album, String name, long dateAdded) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file(dir, album, name))) {
            out.write("not an image".getBytes());
        }
        // The mime type still follows the name, so a name ending in .png is listed as image/png
        // although its bytes are plain text.
        list(dir, album, name, dateAdded);
    }

    private static File file(File dir, String album, String name) {
        File albumDir = new File(dir, album);
        // The result of mkdirs is ignored because it is false when the folder already exists; if
        // creation really fails, the FileOutputStream that opens the file throws instead.
        albumDir.mkdirs();
        return new File(albumDir, name);
    }

    private static void list(File dir, String album, String name, long dateAdded) {
        File albumDir = new File(dir, album);
        File file = new File(albumDir, name);
        boolean png = name.endsWith(".png");
        ContentValues row = new ContentValues();
        // The bucket id is the hash of the album folder's path, so all files added with the same
        // dir and album share one bucket, while the same album name under another dir gets a
        // different one.
        row.put("bucket_id", String.valueOf(albumDir.getPath().hashCode()));
        row.put("bucket_display_name", album);
        row.put("title", name);
        row.put("mime_type", png ? "image/png" : "image/jpeg");
        row.put("date_added", dateAdded);
        row.put("_data", file.getPath());
        db.insert("images", null, row);
    }

    private static boolean external(Uri uri) {
        return uri.getPathSegments().get(0).equals("external");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!external(uri)) {
            // The selection "0" is false for every row, so another volume gets an empty cursor
            // with the requested columns.
            selection = "0";
            selectionArgs = null;
        } else if (uri.getPathSegments().size() > 3) {
            selection = "_id = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        // The sort order goes to SQLite as given, so a caller's "date_added DESC" works unchanged.
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Goes through query, so an item URI yields that row's mime_type and a URI on another
        // volume yields null.
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // The mode is not consulted: the file always opens read-only, and a listed path whose
            // file is gone makes open throw FileNotFoundException too.
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows come only from add and addUnreadable, so the provider's write entry points refuse.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

package jp.co.cyberagent.miami.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.cyberagent.miami.R;
import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;

public class CacheContentProvider extends ContentProvider{
	private final static MiamiLogger log = LoggerFactory.getGeneral(CacheContentProvider.class);
	private static final int URI_MATCH = 1;
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static String AUTHORITY = null;
	private static final Object AuthorityLock = new Object();

	/**
	 * Sets AUTHORITY only on the first call and registers it with the matcher; later calls return
	 * at the first check, so the authority stays as first built.
	 */
	public static void init(Context context) {
		if (AUTHORITY != null) {
			return;
		}
		if (AUTHORITY == null) {
			synchronized (AuthorityLock) {
				if (AUTHORITY == null) {
					AUTHORITY = context.getString(R.string.MIAMI_PACKAGE) + ".provider.cachecontent";
				}
			}
		}
		uriMatcher.addURI(AUTHORITY, "*", URI_MATCH);
	}

	private static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	private static boolean isExternalStorageRemovable() {
		return Environment.isExternalStorageRemovable();
	}

	private static File getExternalCacheDirectory(Context context) {
		return context.getExternalCacheDir();
	}

	/**
	 * Internal cache is used when external storage is both unmounted and removable, or when
	 * getExternalCacheDir returns null; otherwise the external cache directory is created if
	 * absent and returned.
	 */
	public static String getContentDirectory(Context context) {
		if (!isExternalStorageWritable() && isExternalStorageRemovable()) {
			return context.getCacheDir().getPath();
		}
		File externalCacheDir = getExternalCacheDirectory(context);
		if (externalCacheDir == null) {
			return context.getCacheDir().getPath();
		}
		if (!externalCacheDir.exists()) {
			log.debug("external cache directory is not exists: " + externalCacheDir.getPath());
			log.debug("mkdr: " + externalCacheDir.getPath());
			externalCacheDir.mkdir();
		}
		return externalCacheDir.getPath();
	}

	public static String getUriString(final File file) {
		return GetContent() + File.separator + file.getName();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		log.debug("Called with uri: '" + uri);
		log.debug("matcher: " + uriMatcher.match(uri));
		switch (uriMatcher.match(uri)) {

			case URI_MATCH: {
				String content = getContentDirectory(getContext());
				// getLastPathSegment is decoded, so an encoded separator or ".." can reach this
				// path; the canonical check below rejects anything that resolves outside the
				// directory.
				File file = new File(content + File.separator + uri.getLastPathSegment());
				if (!isInsideDirectory(new File(content), file)) {
					log.debug("Unsupported uri: '" + uri);
					throw new FileNotFoundException("Unsupported uri: " + uri.toString());
				}
				// The file is opened read-only whatever mode the caller asked for.
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			}

			default: {
				log.debug("Unsupported uri: '" + uri);
				throw new FileNotFoundException("Unsupported uri: " + uri.toString());
			}

		}

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	private static String GetContent() {
		return ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY;
	}

	/**
	 * The trailing separator stops sibling matches: with base /c, prefix is "/c/", so /cx/f fails,
	 * and the directory itself also fails. An IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File directory, File file) {
		try {
			String base = directory.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

}

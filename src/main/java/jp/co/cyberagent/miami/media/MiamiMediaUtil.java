/*
 * Builds a File in the current activity's app-specific external files directory, named either by
 * the caller or by the current Unix time in seconds.
 */
package jp.co.cyberagent.miami.media;

import android.app.Activity;

import java.io.File;

import jp.co.cyberagent.clay.ClayHelper;

public class MiamiMediaUtil {

	private MiamiMediaUtil() {
	}


	public static File makeOutputFileNamedTimestamp(String ext) {
		Activity activity = ClayHelper.getActivity();
		// With resolution in seconds, two calls within the same second give the same path.
		String fileName = String.valueOf(System.currentTimeMillis() / 1000);
		return new File(activity.getExternalFilesDir(null), fileName+'.'+ext);
	}

	public static File makeOutputFile(String fileName) {
		Activity activity = ClayHelper.getActivity();
		return new File(activity.getExternalFilesDir(null), fileName);
	}
}

/*
 * Renames a user's token files so they end in .del. It looks first in a keychain folder on
 * external storage, and then in the activity's files directory only if nothing was found there and
 * ClayHelper is initialised. The staging flag chooses between one exact file name and names ending
 * in one of four environment suffixes.
 */
package jp.co.cyberagent.miami.util;

import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;

import jp.co.cyberagent.clay.ClayHelper;

public class ParrotUtil {
	public static boolean deleteOldParrotUserToken(final String userId, final boolean isStaging) {

		// read parrot dir on external storage
		String keychainPath240 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/AmebaNativeCore/keychain/";
		final String targetFileBaseName = "user_token" + userId;
		File[] files240 = getOldParrotFileFromDirectory(keychainPath240, targetFileBaseName, isStaging);
		// Returns true as soon as the external folder yields matches, without looking at the
		// renameTo results, so true means files were found.
		if (files240 != null && files240.length > 0) {
			for (File file : files240) {
				file.renameTo(new File(file.getAbsolutePath() + ".del"));
			}
			return true;
		}

		// read parrot dir in the app's files dir
		if (ClayHelper.isInitialised()) {
			String keychainPath1x = ClayHelper.getActivity().getFilesDir().getAbsolutePath() + "/app_root/keychain/";
			File[] files1x = getOldParrotFileFromDirectory(keychainPath1x, targetFileBaseName, isStaging);
			if (files1x != null && files1x.length > 0) {
				for (File file : files1x) {
					file.renameTo(new File(file.getAbsolutePath() + ".del"));
				}
				return true;
			}
		}

		return false;
	}

	private static File[] getOldParrotFileFromDirectory(String targetDir, final String targetFileBaseName, final boolean isStaging) {
		File dir = new File(targetDir);
		// listFiles gives null when the directory is missing or unreadable, which the callers'
		// null checks cover.
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (isStaging){
					return filename.matches(targetFileBaseName + "(dev|develop|stg|staging)\\.dat");
				} else {
					return filename.equals(targetFileBaseName + ".dat");
				}
			}
		});
		return files;
	}

}

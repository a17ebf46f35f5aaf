/*
 * Shares a picture or movie file with other apps through the system chooser. share copies the file
 * into the app cache directory under its own name and exposes the copy through a FileProvider
 * content URI. It then sends that URI with the caption, decoded from UTF-8 bytes, as an
 * ACTION_SEND intent. If the copy fails, it logs and returns without showing anything.
 */
package jp.co.cyberagent.miami;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;

import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;

public class MiamiShare {
    private final static MiamiLogger log = LoggerFactory.getGeneral(MiamiShare.class);

    private static void share(String filePath, byte[] caption, String type)
            throws UnsupportedEncodingException
    {
        File file = new File(filePath);
        String fileName = file.getName();
        // A cached file with the same name is overwritten, since FileOutputStream truncates it.
        String destPath = MiamiSystemHelper.getCachePath() + "/" + fileName; //キャッシュパスと一緒にして保存先のパスを作成
        File dest = new File(destPath);
        if (!copy(file, dest)) {
            log.error("share: copy failed: " + filePath);
            return;
        }

        // Invalid UTF-8 sequences become replacement characters rather than an error.
        String captionUTF8 = new String(caption,"UTF-8");

        Activity activity = ClayHelper.getActivity();
        // The authority must match a FileProvider declared for this app, or getUriForFile throws.
        String authority = "jp.co.cyberagent.miami.provider.file";
        Uri contentUri = FileProvider.getUriForFile(activity, authority, dest);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        intent.putExtra(Intent.EXTRA_TEXT, captionUTF8);

        String title = MiamiHelper.getString(R.string.open_as);
        // The result arrives at the activity's onActivityResult with request code 1.
        activity.startActivityForResult(Intent.createChooser(intent, title), 1);
    }

    public static void shareMovie(String filePath, byte[] caption) throws UnsupportedEncodingException {
        share(filePath, caption, "video/*");
    }

    public static void sharePicture(String filePath, byte[] caption) throws UnsupportedEncodingException {
        share(filePath, caption, "image/*");
    }

    // Returns false when the copy or closing a channel fails.
    private static boolean copy(File src, File dst){

        FileChannel inChannel = null;
        FileChannel outChannel = null;
        boolean copied = false;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();

            // Copies the source's full length, starting at position 0, in one transferTo call.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            copied = true;
        } catch (IOException ignored) {
        } finally {
            if (inChannel != null){
                try {
                    inChannel.close();
                } catch (IOException ignored) {
                    // A close failure gives false even after a successful copy; returning from
                    // finally also discards any exception still pending from the try block.
                    return false;
                }
            }

            if (outChannel != null){
                try {
                    outChannel.close();
                } catch (IOException ignored) {
                    return false;
                }
            }

            return copied;
        }
    }
}

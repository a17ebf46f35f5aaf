/*
 * Gives the rest of the app static access to the activity's resources, window measurements and a
 * few file and bitmap utilities. init must run before most methods, since they read the stored
 * activity. The font, window size and both scale factors are computed once on first use with
 * double-checked locking and then cached, so they reflect the window as it was at that first call.
 * Screen scaling is relative to a 640 by 960 base layout.
 */
package jp.co.cyberagent.miami;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.cyberagent.clay.ClayHelper;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MiamiHelper {
    private static final float BASE_WIDTH = 640;
    private static final float BASE_HEIGHT = 960;
    private static final float TABLET_WIDTH_THRESHOLD = 768f;
    private static Activity activity = null;
    private static Cocos2dxGLSurfaceView glSurfaceView = null;
    private static Typeface miamiFont = null; // Initialized lazily
    private static volatile Point winSize = null; // Initialized lazily
    /**
     * A non-positive value means not yet computed, so a result of 0 is recomputed on the next
     * call.
     */
    private static float scaleX = -1;// Initialized lazily
    private static float scaleY = -1;// Initialized lazily

    private static Object miamiFontLock = new Object();
    private static Object winSizeLock = new Object();
    private static Object scaleXLock = new Object();
    private static Object scaleYLock = new Object();
    /**
     * Stays empty until copyCertFileToStorage succeeds.
     */
    private static String certFilePath = "";

    public static void init(Activity act) {
        activity = act;
    }

    public static void setGLSurfaceView(final Cocos2dxGLSurfaceView sv) {
        glSurfaceView = sv;
    }

    public static Cocos2dxGLSurfaceView getGLSurfaceView() {
        return glSurfaceView;
    }

    public static int getColor(int colorID) {
        return activity.getResources().getColor(colorID);
    }

    public static int getColor(Context context, int colorID) {
        return context.getResources().getColor(colorID);
    }

    public static Typeface getMiamiFont() {
        if (miamiFont == null) {
            synchronized (miamiFontLock) {
                if (miamiFont == null)
                    miamiFont = Typeface.createFromAsset(activity.getAssets(), MiamiHelper.getString(R.string.MIAMI_FONT_PATH));
            }

        }
        return miamiFont;
    }

    public static String getString(int stringID) {
        return activity.getString(stringID);
    }

    public static String getString(Context context, int stringID) {
        return context.getString(stringID);
    }

    public static Point getWinSize() {
        if (winSize == null) {
            synchronized (winSizeLock) {
                if (winSize == null) {
                    // Reads the root view's current size, so a call made before layout caches 0 by
                    // 0 for good.
                    View rootView = activity.getWindow().getDecorView().getRootView();
                    Point size = new Point();
                    size.x = rootView.getWidth();
                    size.y = rootView.getHeight();

                    // From Android 10 on, the navigation bar height is subtracted; for example, a
                    // 1080 by 2340 root view with a 126 px bar gives 1080 by 2214.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        size.y -= MiamiHelper.getNavigationBarHeight();
                    }
                    // Published only once complete, as other threads read it without the lock.
                    winSize = size;
                }
            }
        }
        return winSize;
    }

    public static int getWinWidth() {
        return getWinSize().x;
    }

    public static int getWinHeight() {
        return getWinSize().y;
    }

    public static int getStatusBarHeight() {
        Rect visibleFrame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        // The top of the visible display frame is the offset below the status bar, which serves as
        // its height.
        return visibleFrame.top;
    }

    public static int getNavigationBarHeight() {
        // If no such system dimen exists, the id is 0 and getDimensionPixelSize throws.
        int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return getPixel(resourceId);
    }

    public static float getScaleX() {
        if (scaleX <= 0) {
            synchronized (scaleXLock) {
                if (scaleX <= 0)
                    scaleX = getWinWidth() / BASE_WIDTH;
            }
        }
        return scaleX;
    }

    public static float getScaleY() {
        if (scaleY <= 0) {
            synchronized (scaleYLock) {
                if (scaleY <= 0)
                    scaleY = getWinHeight() / BASE_HEIGHT;
            }
        }
        return scaleY;
    }

    public static ColorStateList getColorStateList(int colorStateID) {
        return activity.getResources().getColorStateList(colorStateID);
    }

    public static Drawable getDrawable(int drawableID) {
        return activity.getResources().getDrawable(drawableID);
    }

    public static View getViewById(int viewId) {
        return activity.findViewById(viewId);
    }

    public static float getDimen(int dimenId) {
        return activity.getResources().getDimension(dimenId);
    }

    public static int getPixel(int dimenId) {
        return activity.getResources().getDimensionPixelSize(dimenId);
    }

    /**
     * For example, 1536 px at density 2.0 is 768 dp, which counts as a tablet.
     */
    public static boolean isTablet() {
        // A tablet is a window at least 768 dp wide, so the screen's density does not count.
        return (TABLET_WIDTH_THRESHOLD <= MiamiHelper.getWinWidth() / activity.getResources().getDisplayMetrics().density);
    }

    public static Bitmap resize(Bitmap bitmap, int newWidth, int newHeight) {
        if (bitmap == null) return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        // A bitmap smaller than the target in both dimensions keeps its size; otherwise it is
        // scaled by the smaller ratio so it fits while keeping its aspect ratio. For example, 800
        // by 400 into 400 by 400 gives scale 0.5 and 400 by 200.
        if (width < newWidth && height < newHeight) {
            matrix.postScale(1, 1);
        } else {
            float scaleWidth = (float) newWidth / width;
            float scaleHeight = (float) newHeight / height;
            float newScale = Math.min(scaleWidth, scaleHeight);
            matrix.postScale(newScale, newScale);
        }

        // Passing false turns off filtering, so scaling samples pixels without smoothing.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }

    public static void playTapSE() {
        playAudioUiTap();
    }
    private static native void playAudioUiTap();

    public static void runOnGLThread(final Runnable runnable) {
        // Uses the activity ClayHelper holds, not the one given to init, and drops the runnable if
        // there is none.
        MainActivity activity = (MainActivity)ClayHelper.getActivity();
        if (activity == null) return;

        activity.runOnGLThread(runnable);
    }

    public static String getCertFilePath() {
        return certFilePath;
    }

    public static void copyCertFileToStorage(Context context) {
        if (context == null) return;
        // The copy goes to the app's internal files directory; certFilePath is set only when the
        // copy succeeds, and otherwise keeps its earlier value.
        final File certFile = new File(context.getFilesDir(), "ca_all.pem");
        final String assetPath = "ca/ca_all.pem";
        if (copyAssetToStorage(context, assetPath, certFile))
            certFilePath = certFile.getAbsolutePath();
    }

    public static int getUiCornerRadius() {
        return 4;
    }

    private static boolean copyAssetToStorage(Context context, String assetPath, File outputFile) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // Any existing copy is deleted first, so the file is rewritten from the asset on every
            // call.
            if (outputFile.exists()) outputFile.delete();
            in = context.getAssets().open(assetPath);
            outputFile.createNewFile();
            out = new FileOutputStream(outputFile);

            final byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while((len = in.read(buf)) != -1){
                out.write(buf, 0, len);
            }
            return true;
        } catch (Exception e) {
            // Any failure, including a missing asset, is logged and reported as false; finally
            // still closes whichever streams were opened.
            Log.e("MainActivity", "copyAssetToStorage: " + e.getMessage());
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch(IOException e) { }
            }
            if (out != null) {
                try {
                    // Close errors are ignored and do not change the result already returned.
                    out.flush();
                    out.close();
                } catch(IOException e) { }
            }
        }
    }

    static public native void processDeepLink(String deepLink);

}

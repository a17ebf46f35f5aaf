/*
 * Runs MediaSDK rewarded video (PVA) requests for a native object identified by a long pointer.
 * initialize sets the SDK-wide keys that the requests use. Each request method then sets the
 * placement, registers this object as the PVA listener and starts its request. Every PVA message
 * comes back through onPVAMessage and is handed to native code on the GL thread.
 */
package jp.co.cyberagent.miami.careward;

import android.app.Activity;

import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;
import jp.co.cyberagent.miami.widget.MiamiPointer;
import jp.co.mediasdk.MediaSDK;
import jp.co.mediasdk.MediaSDKPVA;
import jp.co.mediasdk.mscore.listener.pva.MSPVAListener;

/**
 * MediaSDK PVA video ads
 *
 */

public class VideoAd implements MiamiPointer, MSPVAListener {

    private static final MiamiLogger log = LoggerFactory.getGeneral(VideoAd.class);

    private Activity activity;
    private long pointer;

    /**
     * The activity is read once here and kept for every later call, including the application
     * passed to MediaSDK.
     */
    public VideoAd(long miamiPointer) {
        this.pointer = miamiPointer;
        this.activity = ClayHelper.getActivity();
    }

    public void initialize(String mId, String sdkToken, String mediaUserId) {
        MediaSDK.initialize(getActivity().getApplication(), "jp.co.cyberagent.miami");

        MediaSDK.setObject("m_id", mId);
        MediaSDK.setObject("sdk_token", sdkToken);
        MediaSDK.setObject("media_user_id", mediaUserId);
        MediaSDK.setObject("orientation", "portrait");
        MediaSDK.setObject("type", "webview");
    }

    public void checkVideoAdExist(String placementId) {
        // Placement and listener are set again on each request, so the request uses this call's
        // placement and its messages reach this instance.
        MediaSDK.setObject("placement", placementId);
        MediaSDK.setPVAListener(this);
        MediaSDKPVA.requestAd();
    }

    public void getViewLimit(String placementId) {
        MediaSDK.setObject("placement", placementId);
        MediaSDK.setPVAListener(this);
        MediaSDKPVA.requestViewLimit();
    }

    public void showVideo(String placementId) {
        MediaSDK.setObject("placement", placementId);
        MediaSDK.setPVAListener(this);
        // Unlike the two request methods, this opens the video view on the stored activity.
        MediaSDK.openPVAView(getActivity());
    }

    public void setDebugOn() {
        MediaSDK.setDebugOn();
    }

    @Override
    public long getPointer() {
        return pointer;
    }

    @Override
    public Activity getActivity() {
        return this.activity;
    }

    @Override
    public void onPVAMessage(final String message) {
        // The listener callback is moved to the GL thread before the native call, and message is
        // final so the Runnable can capture it.
        MiamiHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onNativePVAMessage(getPointer(), message);
            }
        });
    }

    private native void onNativePVAMessage(long pointer, String message);

}

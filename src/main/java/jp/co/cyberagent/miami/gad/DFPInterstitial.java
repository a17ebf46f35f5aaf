/*
 * Loads and shows a Google Ad Manager full-screen interstitial for a native object identified by a
 * long pointer. setAdUnitId creates the ad object that startLoading and show use on the UI thread,
 * so it is called before them. Load results go to native onLoadAd and closing to onClose.
 * isLaunched goes from false to true on the first show and is not reset in this class, so each
 * instance shows its ad at most once.
 */
package jp.co.cyberagent.miami.gad;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.miami.widget.MiamiPointer;

public class DFPInterstitial extends AdListener implements MiamiPointer {

    private Lock                lock            = new ReentrantLock();
    private AtomicBoolean       isLaunched      = new AtomicBoolean(false);
    private PublisherInterstitialAd interstitialAd;

    private static String testDeviceId;

    private long miamiPointer;
    private Activity activity;

    public DFPInterstitial(long miamiPointer) {
        this.miamiPointer = miamiPointer;
        this.activity = ClayHelper.getActivity();
    }

    public void setAdUnitId(String formatId) {
        // Each call builds a new ad object for the given unit and drops the earlier one along with
        // anything it loaded.
        interstitialAd = new PublisherInterstitialAd(this.getActivity());
        interstitialAd.setAdListener(this);
        interstitialAd.setAdUnitId(formatId);
    }

    public void startLoading() {
        final DFPInterstitial interstitial = this;
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
                // Load runs on the UI thread with a fresh request and no extra targeting.
                interstitial.interstitialAd.loadAd(builder.build());
            }
        });
    }

    public void show() {
        lock.lock();

        try {
            // Skips posting once launched; the compare-and-set below still stops two racing calls
            // from both showing the ad.
            if (isLaunched.get()) {
                return;
            }

            final DFPInterstitial interstitial = this;
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (interstitial.isLaunched.compareAndSet(false, true)) {
                        // The show call is not checked against a finished load here.
                        interstitial.interstitialAd.show();
                    }
                }
            });
        } finally {
            lock.unlock();
        }
    }

    /* AdListener Implements */

    @Override
    public void onAdClosed() {
        // Tells native code the user closed the interstitial.
        onClose(getPointer());
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // The error code is dropped; native code only gets a false flag.
        onLoadAd(getPointer(), false);
    }

    @Override
    public void onAdLoaded() {
        onLoadAd(getPointer(), true);
    }

    /* MiamiPointer Implements */

    @Override
    public long getPointer() {
        return this.miamiPointer;
    }

    @Override
    public Activity getActivity() {
        return this.activity;
    }

    /* JNI Method */

    private native void onClose(long miamiPointer);

    private native void onLoadAd(long pointer, boolean isSuccess);
}

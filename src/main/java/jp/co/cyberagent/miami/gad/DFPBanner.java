/*
 * Shows a Google Ad Manager banner over the current activity for a native object identified by a
 * long pointer. The constructor puts a PublisherAdView inside a full-screen RelativeLayout and
 * registers for lifecycle events. The ad unit id, and optionally the medium rectangle size, are
 * set before startLoading, whose result reaches native code through onLoadAd. show and hide attach
 * or detach that layout on the window's root view, and the position setters move the ad by its
 * layout margins; all view changes are posted to the UI thread.
 */
package jp.co.cyberagent.miami.gad;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.miami.LifeCycleListener;
import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.MiamiLifeCycleHandler;
import jp.co.cyberagent.miami.widget.MiamiPointer;

public class DFPBanner extends AdListener implements MiamiPointer, LifeCycleListener {

    /**
     * Serialises callers of show and hide; the lock is released before the posted Runnable runs.
     */
    private Lock lock = new ReentrantLock();
    /**
     * True while rootView is attached to the window, and changed only inside the UI-thread
     * Runnables.
     */
    private AtomicBoolean isLaunched = new AtomicBoolean(false);
    /**
     * Full-screen container, so the ad's margins place it relative to the window's top-left
     * corner.
     */
    private RelativeLayout rootView = new RelativeLayout(ClayHelper.getActivity());
    private PublisherAdView adView;

    private long miamiPointer;
    private Activity activity;

    public DFPBanner(long miamiPointer) {
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.miamiPointer = miamiPointer;
        this.activity = ClayHelper.getActivity();

        // Initialize AdView
        adView = new PublisherAdView(getActivity());
        // WRAP_CONTENT lets the view take the size of the loaded ad, and
        // RelativeLayout.LayoutParams are what the position setters later cast back to.
        RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adView.setLayoutParams(adViewLayoutParams);
        // This object is the listener, so load results arrive at onAdLoaded and onAdFailedToLoad.
        adView.setAdListener(this);

        // Initialize RootView
        rootView.addView(adView);

        // Register life cycle event handler
        MiamiLifeCycleHandler.getInstance().addListener(this);
    }

    public void setPosition(final int x, final int y) {
        final DFPBanner banner = this;
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The cast holds because the constructor gave adView RelativeLayout.LayoutParams.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) banner.adView.getLayoutParams();
                layoutParams.leftMargin = x;
                // y is measured below the status bar: y of 100 with a status bar of 60 pixels
                // gives a top margin of 160.
                layoutParams.topMargin = y + MiamiHelper.getStatusBarHeight();
                banner.adView.setLayoutParams(layoutParams);
            }
        });
    }

    public void setPositionX(final int x) {
        final DFPBanner banner = this;
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) banner.adView.getLayoutParams();
                // Only the left margin changes; the top margin stays as it was.
                layoutParams.leftMargin = x;
                banner.adView.setLayoutParams(layoutParams);
            }
        });
    }

    public void setPositionY(final int y) {
        final DFPBanner banner = this;
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) banner.adView.getLayoutParams();
                // Adds the status bar height as in setPosition, so both setters place y the same
                // way.
                layoutParams.topMargin = y + MiamiHelper.getStatusBarHeight();
                banner.adView.setLayoutParams(layoutParams);
            }
        });
    }

    public float getWidth() {
        AdSize adSize = adView.getAdSize();
        // No ad size is set yet, so the size is reported as zero.
        if (adSize == null) {
            return 0.0f;
        }
        // AdSize converts its size to pixels for the activity's screen density.
        return adSize.getWidthInPixels(this.getActivity());
    }

    public float getHeight() {
        AdSize adSize = adView.getAdSize();
        if (adSize == null) {
            return 0.0f;
        }
        return adSize.getHeightInPixels(this.getActivity());
    }

    public void setAdSizeForMediumRectangle() {
        adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
    }

    public void setAdUnitId(String formatId) {
        adView.setAdUnitId(formatId);
    }

    public void startLoading() {
        final DFPBanner banner = this;
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
                // Each call builds a fresh request with no extra targeting.
                banner.adView.loadAd(builder.build());
            }
        });
    }

    public void show() {
        lock.lock();
        try {
            // Skips posting when already shown; the compare-and-set below still covers two calls
            // that both pass this check before either Runnable runs, so the layout is added once.
            if (isLaunched.get()) {
                return;
            }

            final DFPBanner banner = this;
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(banner.isLaunched.compareAndSet(false, true)) {
                        // The decor view's root is the window's top view, so the banner is drawn
                        // above the activity's content.
                        ViewGroup currentView = (ViewGroup) banner.getActivity().getWindow().getDecorView().getRootView();
                        currentView.addView(banner.rootView);
                    }
                }
            });

        } finally {
            lock.unlock();
        }
    }

    public void hide() {
        lock.lock();
        try {
            if (!isLaunched.get()) {
                return;
            }

            final DFPBanner banner = this;
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the first Runnable to see true removes the layout, so a repeated hide
                    // does nothing.
                    if(banner.isLaunched.compareAndSet(true, false)) {
                        ViewGroup currentView = (ViewGroup) banner.getActivity().getWindow().getDecorView().getRootView();
                        currentView.removeView(banner.rootView);
                        // Gives focus back to the GL surface view once the banner is removed.
                        MiamiHelper.getGLSurfaceView().requestFocus();
                    }
                }
            });
        } finally {
            lock.unlock();
        }
    }

    /* AdListener Implements */

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // The error code is dropped; native code only learns that loading failed.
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

    /* LifeCycleListener Implements */

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    /**
     * Passes the activity's resume, pause and destroy on to the ad view.
     */
    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
    }

    /* JNI Method */

    private native void onLoadAd(long pointer, boolean isSuccess);
}

/*
 * Hosts an Android WebView plus a close-button image inside an absolute layout and bridges it to
 * native code through a long pointer given at construction. Public methods may be called from
 * another thread: view changes are posted to the activity's UI thread, and canGoBack and
 * canGoForward block on a FutureTask for the answer. WebView, page-load, progress and close-tap
 * events go back to native code through the native methods, always posted with
 * MiamiHelper.runOnGLThread. Each posted event checks the isDeleted flag when it runs, so after
 * deleteObject no further native callbacks fire. show and remove share a lock and the isLaunched
 * flag, so each attaches or detaches the view from the window's root at most once per launch.
 */
package jp.co.cyberagent.miami.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.R;
import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;
import jp.co.cyberagent.miami.util.LayoutUtil;
import jp.co.cyberagent.miami.widget.layout.MiamiAbsoluteLayout;

public class MiamiWebView extends MiamiAbsoluteLayout implements View.OnKeyListener {
    private static final MiamiLogger log = LoggerFactory.getGeneral(MiamiWebView.class);

    /**
     * Created in init on the UI thread; the constructor returns only after it is set, so later
     * posted tasks can use it.
     */
    private WebView webView;
    /**
     * Positioned by adjustCloseButton relative to webView's layout params; tapping it reports
     * onTapClose to native code.
     */
    private ImageView closeButton;
    /**
     * Held only inside show and remove, so a flag change and the UI task it posts happen as one
     * step relative to the other method.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Tracks whether show was called without a matching remove; it flips at call time, before the
     * UI task attaches or detaches the view.
     */
    private AtomicBoolean isLaunched = new AtomicBoolean(false);
    /**
     * Set once by deleteObject and never cleared; every event bridge reads it before calling into
     * native code.
     */
    private AtomicBoolean isDeleted = new AtomicBoolean(false);
    /**
     * Exact scheme strings that native code handles itself; shouldOverrideUrlLoading reads it to
     * decide between an external intent, native notification, or stopping the load.
     */
    private Set<String> handlingSchemes = new HashSet<String>();

    /**
     * Blocks the calling thread until init has run on the UI thread. If called on the UI thread
     * itself, runOnUiThread runs init inline, so the latch is already zero and await returns at
     * once.
     */
    public MiamiWebView(long pointer) {
        super(pointer, ClayHelper.getActivity());

        final CountDownLatch latch = new CountDownLatch(1);

        // WebViewはUIスレッドでしか生成出来ないので
        final MiamiWebView thiz = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thiz.init();
                latch.countDown();
            }
        });

        // If the wait is interrupted, the exception is only logged and the constructor returns
        // without waiting any longer.
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.warning(e.getMessage());
        }
    }

    /**
     * Runs on the UI thread. It builds the WebView, wires its client callbacks to native code,
     * adds the close button above it, and makes this layout fill its parent.
     */
    private void init() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // The WebView starts at x 0, y 0 with parent width and height 0, so it has no visible area
        // until setSize gives it a height.
        webView = new WebView(getContext());
        AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, 0);
        webView.setLayoutParams(layoutParams);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        // Key events go to onKey only while the WebView itself has focus.
        webView.setOnKeyListener(this);

        final MiamiWebView thiz = this;

        // Every client callback below hands its data to the GL thread and calls native code only
        // if the view has not been deleted by the time the task runs.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
                try {
                    if (thiz == null) {
                        return false;
                    }

                    if (isDeleted.get()) {
                        return false;
                    }

                    // URI parsing throws on malformed input, which the catch at the end turns into
                    // a plain WebView load.
                    URI uri = new URI(url);
                    String host = uri.getHost();
                    // Both the prefix and the suffix must match; a URL without a host, such as a
                    // custom-scheme URL with no authority, gets a null host and skips this branch.
                    if (host != null && host.startsWith("webstore.") && host.endsWith(".storefront.example")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                        try {
                            webView.getContext().startActivity(intent);
                        } catch (Exception e) {
                            log.warning(e.getMessage());
                        }

                        return true;
                    }

                    // mobadmeのURLは外部ブラウザで開く
                    if (url.indexOf("ad.mobadme.jp/cl") != -1 || url.indexOf("mobadme.jp/cl") != -1) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            webView.getContext().startActivity(intent);
                        } catch (Exception e) {
                            log.warning(e.getMessage());
                        }
                        return true;
                    }

                    if (!thiz.handlingSchemes.contains(uri.getScheme()) &&
                            !url.startsWith("file:") &&
                            !url.startsWith("http:") &&
                            !url.startsWith("https:")) {

                        // 降りてきたURLが処理対象のスキームとファイル、URLの場合はブラウザに飛ばさない
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            webView.getContext().startActivity(intent);
                        } catch (Exception e) {
                            log.warning(e.getMessage());
                        }
                        return true;
                    }

                    // ネイティブ側にURLを通知する
                    MiamiHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            if (thiz == null) {
                                return;
                            }

                            if (thiz.isDeleted.get()) {
                                return;
                            }

                            thiz.onRequestUrl(thiz.getPointer(), url);
                        }
                    });

                    // True stops the WebView for handled schemes after native code is told. For
                    // file, http and https URLs whose scheme is not in the set, it returns false,
                    // so the page still loads while native code also sees the URL.
                    return thiz.handlingSchemes.contains(new URI(url).getScheme());

                } catch (URISyntaxException e) {
                    // Reached only from the URI constructors, and the first one is always reached
                    // before any branch acts.
                    return false;
                }
            }

            // The URL is captured as a final value, so the GL-thread task reports the URL of this
            // start even if another load begins before it runs.
            @Override
            public void onPageStarted(WebView webView, final String url, final Bitmap favicon) {
                MiamiHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        if (thiz == null) {
                            return;
                        }

                        if (thiz.isDeleted.get()) {
                            return;
                        }

                        thiz.onLoadStarted(thiz.getPointer(), url);
                    }
                });
            }

            @Override
            public void onPageFinished(WebView webView, final String url) {
                MiamiHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        if (thiz == null) {
                            return;
                        }

                        if (thiz.isDeleted.get()) {
                            return;
                        }

                        thiz.onLoadEnded(thiz.getPointer(), url);
                    }
                });
            }

            // Reports the failing URL, code and description from the older four-argument callback
            // form.
            @Override
            public void onReceivedError(WebView view, final int errorCode, final String description,
                    final String failingUrl) {
                MiamiHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        if (thiz == null) {
                            return;
                        }

                        if (thiz.isDeleted.get()) {
                            return;
                        }

                        thiz.onLoadFailed(thiz.getPointer(), failingUrl, errorCode, description);
                    }
                });
            }
        });

        // Progress values come from the WebView, 0 to 100, and are forwarded unchanged to native
        // code.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, final int newProgress) {
                MiamiHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        if (thiz == null) {
                            return;
                        }

                        if (thiz.isDeleted.get()) {
                            return;
                        }

                        thiz.onProgress(thiz.getPointer(), newProgress);
                    }
                });
            }
        });
        addView(webView);

        closeButton = new ImageView(getContext());
        closeButton.setImageResource(R.drawable.event_panel_close);
        closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Consuming every event keeps the gesture on this view, so ACTION_UP arrives and
                // triggers the close tap; ACTION_CANCEL only clears the press tint.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ((ImageView) view).setColorFilter(Color.argb(102, 255, 255, 255));
                    break;

                case MotionEvent.ACTION_UP:
                    ((ImageView) view).setColorFilter(null);
                    // The close request goes to native code; this view does not remove itself
                    // here.
                    MiamiHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            if (thiz == null) {
                                return;
                            }

                            if (thiz.isDeleted.get()) {
                                return;
                            }

                            thiz.onTapClose(thiz.getPointer());
                        }
                    });
                    break;

                case MotionEvent.ACTION_CANCEL:
                    ((ImageView) view).setColorFilter(null);
                    break;
                }

                return true;
            }
        });
        // Must run after webView's layout params are set, because the button position is taken
        // from them.
        adjustCloseButton();
        addView(closeButton);

        // Frame layout params are used because show adds this view to the window's root view,
        // which is a FrameLayout-based decor view.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * A second show without a remove returns early, so only one attach task is posted per launch.
     */
    public void show() {
        lock.lock();
        try {
            // isLaunched flips here, under the lock, so a remove called before the queued task
            // has run sees the show and queues its removal after it.
            if (!isLaunched.compareAndSet(false, true)) {
                return;
            }

            final MiamiWebView thiz = this;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Adds the view only if it is not attached yet; addView would throw otherwise.
                    if (thiz.getParent() != null) {
                        return;
                    }

                    ((ViewGroup) getActivity().getWindow().getDecorView().getRootView()).addView(thiz);
                    requestFocus();
                }
            });
        } finally {
            lock.unlock();
        }
    }

    /**
     * Mirrors show: it acts only when isLaunched is true and posts a single detach task.
     */
    public void remove() {
        lock.lock();
        try {
            if (!isLaunched.compareAndSet(true, false)) {
                return;
            }

            final MiamiWebView thiz = this;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same guard as show: only an attached view is removed, and focus moves once.
                    if (thiz.getParent() == null) {
                        return;
                    }

                    ((ViewGroup) getActivity().getWindow().getDecorView().getRootView()).removeView(thiz);
                    // Focus returns to the GL surface so key input goes back to native code once
                    // the WebView is gone.
                    MiamiHelper.getGLSurfaceView().requestFocus();
                }
            });
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only sets the flag: the view stays attached and the WebView keeps working, but no event
     * reaches native code from now on.
     */
    public void deleteObject() {
        isDeleted.set(true);
    }

    /**
     * Coordinates are in pixels relative to this layout. The status bar height is added to y, so y
     * 0 places the WebView just below the status bar.
     */
    public void setPosition(final int x, final int y) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) webView.getLayoutParams();
                layoutParams.x = x;
                layoutParams.y = y + MiamiHelper.getStatusBarHeight();
                webView.setLayoutParams(layoutParams);
                adjustCloseButton();
            }
        });
    }

    /**
     * Changes only x, leaving y, including its status bar offset, unchanged; the close button then
     * follows the new x.
     */
    public void setPositionX(final int x) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) webView.getLayoutParams();
                layoutParams.x = x;
                webView.setLayoutParams(layoutParams);
                adjustCloseButton();
            }
        });
    }

    /**
     * Adds the status bar height just as setPosition does, so the two give the same y for the same
     * input.
     */
    public void setPositionY(final int y) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) webView.getLayoutParams();
                layoutParams.y = y + MiamiHelper.getStatusBarHeight();
                webView.setLayoutParams(layoutParams);
                adjustCloseButton();
            }
        });
    }

    /**
     * Focus moves with visibility: hiding hands key input to the GL surface, and showing requests
     * focus here so the back key reaches onKey again.
     */
    public void setHidden(final boolean isHidden) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isHidden) {
                    setVisibility(INVISIBLE);
                    MiamiHelper.getGLSurfaceView().requestFocus();
                } else {
                    setVisibility(VISIBLE);
                    requestFocus();
                }
            }
        });
    }

    /**
     * Pixel sizes; the close button is moved afterwards because its left edge depends on the
     * width.
     */
    public void setSize(final int width, final int height) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) webView.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                webView.setLayoutParams(layoutParams);

                adjustCloseButton();
            }
        });

    }

    public void setIsUseCache(final boolean isUseCache) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // LOAD_DEFAULT uses cached content when valid; LOAD_NO_CACHE always fetches from
                // the network.
                webView.getSettings().setCacheMode(isUseCache ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
            }
        });
    }

    /**
     * Returns the launch flag instead of real visibility, so it is true from the show call onward,
     * even before the view is attached or while setHidden has made it invisible.
     */
    @Override
    public boolean isShown() {
        return isLaunched.get();
    }

    public void goBack() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.goBack();
            }
        });
    }

    /**
     * Blocks the caller until the UI thread runs the task; any failure, including interruption,
     * returns false. Called on the UI thread, the task runs inline and get returns at once.
     */
    public boolean canGoBack() {
        FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return webView.canGoBack();
            }
        });
        getActivity().runOnUiThread(task);
        try {
            return task.get();
        } catch (Exception e) {
            return false;
        }
    }

    public void goForward() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.goForward();
            }
        });
    }

    /**
     * Same blocking pattern as canGoBack, with false on any failure.
     */
    public boolean canGoForward() {
        FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return webView.canGoForward();
            }
        });
        getActivity().runOnUiThread(task);
        try {
            return task.get();
        } catch (Exception e) {
            return false;
        }
    }

    public void reload() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.reload();
            }
        });
    }

    /**
     * Casting truncates toward zero, so 12.9 scrolls to 12 and -0.5 to 0.
     */
    public void scrollTo(float x, float y) {
        final int intX = (int) x;
        final int intY = (int) y;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.scrollTo(intX, intY);
            }
        });
    }

    public void load(final String url) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * The old content is cleared before loading. The HTML is loaded as UTF-8 text/html against
     * baseurl, which resolves relative links, with no history URL.
     */
    public void loadHtml(final String html, final String baseurl) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.clearView();
                webView.loadDataWithBaseURL(baseurl, html, "text/html", "UTF-8", null);
            }
        });
    }

    public void cacheClear() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.clearCache(true);
            }
        });
    }

    /**
     * Changes take effect for the next URL the WebView asks about.
     */
    public void addHandlingScheme(String scheme) {
        handlingSchemes.add(scheme);
    }

    public void removeHandlingScheme(String scheme) {
        handlingSchemes.remove(scheme);
    }

    public void setCloseButtonVisible(final boolean isCloseButtonVisible) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isCloseButtonVisible) {
                    closeButton.setVisibility(VISIBLE);
                } else {
                    closeButton.setVisibility(GONE);
                }
            }
        });
    }

    /**
     * The back key is consumed for every action so it never reaches the activity directly. Only
     * ACTION_UP navigates back, or forwards the key to the GL surface when there is no history.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // 戻る履歴がないときはGLSurfaceViewに渡す
                    MiamiHelper.getGLSurfaceView().onKeyUp(keyCode, event);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * The close button takes its position from the WebView's layout params, so it must run after
     * those params change. If dp2px scales by 3, a phone with width 1080 and x 0 gives size 120
     * and left 1080 - 21 - 120 = 939. Top is the WebView's top + 63.
     */
    private void adjustCloseButton() {
        // WebViewの右上に閉じるボタンを配置する
        // The WebView's y already holds the status bar height.
        int offsetY = LayoutUtil.dp2px(21.0f);
        int offsetX = LayoutUtil.dp2px(7.0f);
        // Tablets get a 60 dp button, other devices 40 dp.
        int buttonSize = LayoutUtil.dp2px(MiamiHelper.isTablet() ?
                60.0f :
                40.0f);

        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) webView.getLayoutParams();
        // Places the button's right edge offsetX inside the WebView's right edge and its top
        // offsetY below the WebView's top.
        AbsoluteLayout.LayoutParams imageParams = new AbsoluteLayout.LayoutParams(buttonSize, buttonSize, layoutParams.x + layoutParams.width -
                offsetX - buttonSize, layoutParams.y + offsetY);

        closeButton.setLayoutParams(imageParams);

    }

    /**
     * Native callbacks below receive the pointer given to the constructor, read back through
     * getPointer, so native code can find its own object.
     */
    private native void onRequestUrl(long pointer, String url);

    private native void onLoadStarted(long pointer, String url);

    private native void onLoadEnded(long pointer, String url);

    private native void onLoadFailed(long pointer, String failingUrl, int errorCode, String description);

    private native void onProgress(long pointer, int progress);

    private native void onTapClose(long nativeId);
}

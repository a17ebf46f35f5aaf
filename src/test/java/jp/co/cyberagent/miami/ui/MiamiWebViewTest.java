/*
 * Tests the game's web view wrapper with Robolectric's WebView shadow. That shadow loads nothing,
 * so the test calls the page's WebViewClient and WebChromeClient itself, as the engine would. The
 * wrapper holds the WebView as child 0 and a close button as child 1, both placed with
 * AbsoluteLayout parameters taken from the game's position and size. The shadow records each
 * native callback in Game.natives, and a single expected list fixes their order. Navigation calls
 * are then checked through the shadow's counters, and finally removal, including a show and a
 * remove queued together on the GL thread.
 */
package jp.co.cyberagent.miami.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import jp.co.cyberagent.miami.GameThread;
import jp.co.cyberagent.miami.MainActivity;
import jp.co.cyberagent.miami.MiamiHelper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MiamiWebViewTest.ShadowMiamiWebView.class)
public class MiamiWebViewTest {

    @Implements(MiamiWebView.class)
    public static class ShadowMiamiWebView extends ShadowViewGroup {
        /**
         * Only the close entry keeps the pointer; the others record the url or the values alone.
         */
        @Implementation protected void onRequestUrl(long p, String url) { Game.natives.add("request " + url); }
        @Implementation protected void onLoadStarted(long p, String url) { Game.natives.add("started " + url); }
        @Implementation protected void onLoadEnded(long p, String url) { Game.natives.add("ended " + url); }
        @Implementation protected void onLoadFailed(long p, String url, int code, String desc) { Game.natives.add("failed " + url + " " + code + " " + desc); }
        @Implementation protected void onProgress(long p, int progress) { Game.natives.add("progress " + progress); }
        @Implementation protected void onTapClose(long p) { Game.natives.add("close " + p); }
    }

    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        controller = Game.start();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void webViewShowsWhereToldLoadsAndReportsPageEventsAndTheCloseTap() throws Exception {
        MiamiWebView web = GameThread.call(() -> new MiamiWebView(11));
        Game.run(() -> {
            // Registering the miami scheme decides which urls the client overrides. Both kinds are
            // still reported to the game as requests.
            web.addHandlingScheme("miami");
            web.setPosition(10, 20);
            web.setSize(300, 400);
            web.show();
            web.load("https://example.com/a");
        });
        // show attaches the wrapper directly to the decor view.
        assertSame(controller.get().getWindow().getDecorView(), web.getParent());
        assertTrue(web.isShown());
        WebView page = (WebView) web.getChildAt(0);
        ImageView closeButton = (ImageView) web.getChildAt(1);
        AbsoluteLayout.LayoutParams pageAt = (AbsoluteLayout.LayoutParams) page.getLayoutParams();
        int statusBar = MiamiHelper.getStatusBarHeight();
        // The y position is offset by the status bar height, while x, width and height pass
        // through unchanged: (10, 20) and 300×400 give (10, 20 + status bar, 300, 400).
        assertEquals(Arrays.asList(10, 20 + statusBar, 300, 400), Arrays.asList(pageAt.x, pageAt.y, pageAt.width, pageAt.height));
        AbsoluteLayout.LayoutParams closeAt = (AbsoluteLayout.LayoutParams) closeButton.getLayoutParams();
        // Worked through: 10 + 300 - 7 - 40 = 263. After the move to x = 30 the button is at 283,
        // which the next check confirms.
        assertEquals(10 + 300 - 7 - 40, closeAt.x); // right top corner of the page, at mdpi
        Game.run(() -> web.setPosition(30, 20)); // the close button moves with the page
        assertEquals(30 + 300 - 7 - 40, ((AbsoluteLayout.LayoutParams) closeButton.getLayoutParams()).x);
        ShadowWebView shadowPage = shadowOf(page);
        assertEquals("https://example.com/a", shadowPage.getLastLoadedUrl());

        // The page engine's part: Robolectric's WebView loads nothing, so the test reports as it would.
        WebViewClient client = shadowPage.getWebViewClient();
        // shouldOverrideUrlLoading returns true only for the registered scheme; false lets the
        // WebView load the https page itself.
        assertTrue(client.shouldOverrideUrlLoading(page, "miami://item?id=3"));
        assertFalse(client.shouldOverrideUrlLoading(page, "https://example.com/b"));
        client.onPageStarted(page, "https://example.com/b", null);
        shadowPage.getWebChromeClient().onProgressChanged(page, 60);
        client.onPageFinished(page, "https://example.com/b");
        // ERROR_HOST_LOOKUP is -2 on Android, which is why the expected entry holds -2.
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://example.com/c");
        long now = SystemClock.uptimeMillis();
        // A down and an up at (5, 5) on the close button make one tap. The close entry arrives
        // last, after Game.gl.
        closeButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        closeButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        Game.gl();
        assertEquals(Arrays.asList("request miami://item?id=3", "request https://example.com/b",
                "started https://example.com/b", "progress 60", "ended https://example.com/b",
                "failed https://example.com/c -2 no host", "close 11"), Game.natives);

        // Two history entries make canGoBack true.
        shadowPage.pushEntryToHistory("https://example.com/a");
        shadowPage.pushEntryToHistory("https://example.com/b");
        Game.run(() -> {
            assertTrue(web.canGoBack());
            web.goBack();
            web.goForward();
            web.reload();
            web.loadHtml("<p>hello</p>", "https://example.com/");
        });
        // Each navigation call reaches the WebView exactly once, and loadHtml becomes
        // loadDataWithBaseURL with the given HTML and base url.
        assertEquals(1, shadowPage.getGoBackInvocations());
        assertEquals(1, shadowPage.getGoForwardInvocations());
        assertEquals(1, shadowPage.getReloadInvocations());
        assertEquals("<p>hello</p>", shadowPage.getLastLoadDataWithBaseURL().data);
        assertEquals("https://example.com/", shadowPage.getLastLoadDataWithBaseURL().baseUrl);

        // remove detaches the wrapper from the decor view and hides it.
        Game.run(web::remove);
        assertNull(web.getParent());
        assertFalse(web.isShown());

        // show and remove both called before the UI thread runs the show: the page ends removed
        Cocos2dxHelper.runOnGLThread(() -> { web.show(); web.remove(); });
        Game.gl(); // the main looper stays still meanwhile
        // The UI work runs only after both GL-side calls are queued, so the check shows that the
        // remove is honoured even though the show had not yet been applied.
        Game.ui();
        assertNull(web.getParent());
        assertFalse(web.isShown());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aPhone1080PixelsWideGetsThePhoneCloseButton() throws Exception {
        // 360 dp at xxhdpi, three pixels per dp, gives a window 1080 pixels wide.
        assertEquals(1080, MiamiHelper.getWinWidth());
        MiamiWebView web = GameThread.call(() -> new MiamiWebView(12));
        // setSize alone sizes the close button; show is not needed for the check.
        Game.run(() -> web.setSize(300, 400));
        assertEquals(40 * 3, web.getChildAt(1).getLayoutParams().width); // 40 dp at xxhdpi, not the tablet's 60
    }
}

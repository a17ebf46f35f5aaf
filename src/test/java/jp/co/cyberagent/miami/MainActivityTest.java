/*
 * Starts MainActivity and MiamiApplication through SdkRig, the way Android would, and checks their
 * behaviour from the game's side. The shadows replace three native entry points: the memory
 * warning, the deep link and the notification open. Each one records its call into SdkRig.natives,
 * and the memory warning also records the name of the thread it ran on. The tests cover the
 * notification channel, the placement of the engine view, lifecycle fan-out through the
 * MiamiLifeCycleHandler singleton, low-memory filtering, intent routing and MiamiHelper's answers.
 * Each test gets a fresh rig in start, and finish closes it.
 */
package jp.co.cyberagent.miami;

import static jp.co.cyberagent.miami.SdkRig.natives;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.miami.ui.MiamiLocalNotification;

/** MainActivity and MiamiApplication as Android starts them; the test plays the game's native side. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.ShadowNatives.class, MainActivityTest.ShadowHelperNatives.class,
        MainActivityTest.ShadowLocalNotification.class}, qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    @Implements(MiamiApplication.class)
    public static class ShadowNatives extends org.robolectric.shadows.ShadowApplication {
        @Implementation
        protected static void onReceiveMemoryWarning() {
            // The thread name is appended so the test can prove the warning was delivered on
            // GLThread.
            natives.add("onReceiveMemoryWarning@" + Thread.currentThread().getName());
        }
    }

    @Implements(MiamiHelper.class)
    public static class ShadowHelperNatives {
        @Implementation
        protected static void processDeepLink(String deepLink) {
            natives.add("processDeepLink " + deepLink);
        }
    }

    @Implements(MiamiLocalNotification.class)
    public static class ShadowLocalNotification {
        @Implementation
        protected static void onOpenNotificationRef(String notificationId, String uri) {
            natives.add("onOpenNotificationRef " + notificationId + " " + uri);
        }
    }

    private SdkRig rig;
    private MainActivity activity;

    @Before
    public void start() {
        rig = new SdkRig();
        activity = rig.activity;
    }

    @After
    public void finish() {
        rig.close();
    }

    @Test
    public void startShowsTheEngineViewAndFansOutTheLifecycle() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id comes from resources; startup must already have created the channel with
        // default importance.
        NotificationChannel channel = manager.getNotificationChannel(activity.getString(R.string.default_notification_channel_id));
        assertNotNull(channel);
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());

        ViewGroup root = activity.findViewById(R.id.cocos_content_root_view);
        assertNotNull(root);
        // The engine's GL surface view must be the first child of the content root.
        assertSame(MiamiHelper.getGLSurfaceView(), root.getChildAt(0));

        final List<String> events = new ArrayList<>();
        // listeners on either side that leave on their first pause, as a closed widget does
        addLeavingOnPause();
        // This listener is registered between two listeners that remove themselves during the
        // pause dispatch. The recorded events show that removals made mid-dispatch neither skip
        // this listener nor repeat a call to it.
        int key = MiamiLifeCycleHandler.getInstance().addListener(new LifeCycleListener() {
            public void onCreate() { events.add("create"); }
            public void onStart() { events.add("start"); }
            public void onRestart() { events.add("restart"); }
            public void onResume() { events.add("resume"); }
            public void onPause() { events.add("pause"); }
            public void onStop() { events.add("stop"); }
            public void onDestroy() { events.add("destroy"); }
        });
        addLeavingOnPause();
        try {
            // Robolectric's restart leads to onRestart followed by onStart, which is why "start"
            // follows "restart" in the expected list.
            rig.controller.pause().stop().restart().resume();
            assertEquals(List.of("pause", "stop", "restart", "start", "resume"), events);
        } finally {
            // The handler is a singleton, so the listener is removed even when an assertion fails,
            // keeping it out of later tests.
            MiamiLifeCycleHandler.getInstance().removeListener(key);
        }
    }

    /** A lifecycle listener that removes itself from the handler when it hears a pause. */
    private static void addLeavingOnPause() {
        MiamiLifeCycleHandler handler = MiamiLifeCycleHandler.getInstance();
        // A one-element array lets the proxy's handler read a key that is only known after the
        // proxy has been created and added.
        int[] key = new int[1];
        // A dynamic proxy implements every LifeCycleListener method with one handler; returning
        // null is fine because only void methods are called.
        key[0] = handler.addListener((LifeCycleListener) Proxy.newProxyInstance(LifeCycleListener.class.getClassLoader(),
                new Class<?>[] {LifeCycleListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onPause")) {
                        handler.removeListener(key[0]);
                    }
                    return null;
                }));
    }

    @Test
    public void lowMemoryReachesTheGameOnTheGLThreadOnly() throws Exception {
        MiamiApplication app = (MiamiApplication) activity.getApplication();
        // Neither UI_HIDDEN nor BACKGROUND reaches the game; drain makes sure any GL post they
        // might have made has run before natives is checked for emptiness.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        GameThread.drain();
        assertEquals(List.of(), natives);

        // Only RUNNING_CRITICAL is forwarded, and the recorded thread name shows it ran on
        // GLThread.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        GameThread.drain();
        assertEquals(List.of("onReceiveMemoryWarning@GLThread"), natives);
    }

    @Test
    public void newIntentsCarryDeepLinksAndNotificationTaps() {
        // A VIEW intent with data is handed to processDeepLink as the URI string.
        rig.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("miami://room/42")));
        // Only an intent with both a non-empty notification_id and a non-empty uri reaches
        // onOpenNotificationRef; the next two intents, each missing one value, forward nothing.
        rig.controller.newIntent(new Intent().putExtra("notification_id", "n1").putExtra("uri", "miami://news"));
        rig.controller.newIntent(new Intent().putExtra("notification_id", "").putExtra("uri", "miami://news"));
        rig.controller.newIntent(new Intent().putExtra("notification_id", "n2").putExtra("uri", ""));
        assertEquals(List.of("processDeepLink miami://room/42", "onOpenNotificationRef n1 miami://news"), natives);
        // Although the last intent was not forwarded, it still becomes the activity's current
        // intent.
        assertEquals("n2", activity.getIntent().getStringExtra("notification_id"));
    }

    @Test
    public void helperAnswersTheGamesQuestions() throws Exception {
        View decor = activity.getWindow().getDecorView();
        assertEquals(decor.getWidth(), MiamiHelper.getWinWidth());
        // The scale is the window width over a 640 base; for example, a 720 px wide decor gives
        // 720 / 640 = 1.125.
        assertEquals(decor.getWidth() / 640f, MiamiHelper.getScaleX(), 0.0001f);
        // At the 360dp width set in the qualifiers, the device does not count as a tablet.
        assertFalse(MiamiHelper.isTablet());
        assertEquals("jp.co.cyberagent.miami", MiamiHelper.getString(R.string.MIAMI_PACKAGE));
        assertEquals(0xFF18181C, MiamiHelper.getColor(R.color.DARK_STRONGER));
        assertEquals(48 * 2f, MiamiHelper.getDimen(R.dimen.bar_height), 0f); // xhdpi: 2 px a dp
        // getPixel returns the same 96 px as an int.
        assertEquals(96, MiamiHelper.getPixel(R.dimen.bar_height));
        assertNotNull(MiamiHelper.getMiamiFont());

        File cert = new File(MiamiHelper.getCertFilePath());
        assertEquals(new File(activity.getFilesDir(), "ca_all.pem"), cert);
        // The bundled certificate file is written into the files dir, and its text must begin with
        // a PEM header.
        assertTrue(new String(Files.readAllBytes(cert.toPath())).startsWith("-----BEGIN CERTIFICATE-----"));
    }
}

/*
 * Drives the app from the tests' side. start builds a fresh MainActivity controller, and run and
 * ui push work through the GL thread and the main looper. frames and until advance the looper
 * clock and draw the window so that animations progress. natives is the very list SdkRig fills,
 * and the screen bitmap is shared by every call to frames.
 */
package jp.co.cyberagent.miami.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import java.util.List;

import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.miami.GameThread;
import jp.co.cyberagent.miami.MainActivity;
import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.SdkRig;

/**
 * Plays the game's part in the tests: calls the widgets from the GL thread as the C++ side does
 * through JNI, and keeps the native callbacks the shadows record.
 */
final class Game {
    /** The recorded native callbacks (SdkRig clears them at each start). */
    static final List<String> natives = SdkRig.natives;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Game() {
    }

    /**
     * Starts the game's activity as Android does, from a fresh process's state: the statics that
     * keep the first activity and the first window size are cleared, as a new process has them.
     */
    static ActivityController<MainActivity> start() {
        // Clearing comes before the rig is built, since the activity it creates starts from
        // whatever these statics then hold.
        ClayHelper.destroy();
        ReflectionHelpers.setStaticField(MiamiHelper.class, "winSize", null);
        return new SdkRig().controller;
    }

    /** Runs the calls on the GL thread as the game does, then lets the UI and GL threads work. */
    static void run(Runnable calls) throws Exception {
        // The calls go to GameThread.run first; ui then runs what they posted to the main looper
        // and drains the GL thread again.
        GameThread.run(calls);
        ui();
    }

    /** Lets the UI thread run what was posted to it, then the GL thread what was posted to it. */
    static void ui() throws InterruptedException {
        // idle runs the tasks already due on the main looper without moving its clock, so delayed
        // tasks wait for frames.
        shadowOf(Looper.getMainLooper()).idle();
        gl();
    }

    /**
     * Reused by frames and reallocated only when the window's size changes.
     */
    private static Bitmap screen;

    /**
     * Lets the next half second pass on the UI thread, drawing the window as the display would:
     * Robolectric draws nothing by itself, and view animations advance (and end) only when drawn.
     */
    static void frames() {
        View decor = ClayHelper.getActivity().getWindow().getDecorView();
        // Two steps of 250 ms move the clock 500 ms, with a draw after each, so an animation sees
        // a middle frame as well as its end.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // Before the first layout the decor measures 0, and Bitmap.createBitmap throws on a
            // zero width or height, so drawing waits until the window has a size.
            if (decor.getWidth() > 0 && decor.getHeight() > 0) {
                if (screen == null || screen.getWidth() != decor.getWidth() || screen.getHeight() != decor.getHeight()) {
                    screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                }
                // the frame time the window's own draw would set, which view animations read
                ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime",
                        SystemClock.uptimeMillis());
                decor.draw(new Canvas(screen));
            }
        }
        // Runs what the draws themselves posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the UI thread work until the condition holds (work on other threads included). */
    static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so one that already holds runs nothing; each
        // round moves the looper 500 ms and sleeps 10 ms so other threads progress, and round 1000
        // (about 10 s of sleep, 500 s of looper time) fails the assert.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            frames();
            Thread.sleep(10);
        }
    }

    /**
     * Lets the GL thread run what is queued on it, through GameThread.drain.
     */
    static void gl() throws InterruptedException {
        GameThread.drain();
    }
}

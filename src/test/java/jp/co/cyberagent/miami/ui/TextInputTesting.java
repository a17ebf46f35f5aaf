/*
 * Shared helpers for the Robolectric text-input tests, all static. startGame must run first: it
 * clears the recorded calls, resets ClayHelper, slows frames to 16 ms, builds MainActivity and
 * fixes MiamiHelper's window size. The activity it keeps is then used by frames, settle, until and
 * game. game posts work to the GL thread with Cocos2dxHelper.runOnGLThread and drives the main
 * looper frame by frame until that work is done. Shadows add native callbacks through record into
 * calls, which called and the failure message of until read. find, shown, type and tap locate the
 * widgets and drive them.
 */
package jp.co.cyberagent.miami.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.miami.MainActivity;
import jp.co.cyberagent.miami.MiamiHelper;

/** What the text-input tests share: the started game activity, the GL thread, views, typing. */
final class TextInputTesting {
    /** Native callbacks the shadows recorded, as "name arg arg ...", in order. */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    /**
     * Set only by startGame; frames, and through it until, settle and game, call getWindow on it
     * and throw NullPointerException if startGame has not run.
     */
    private static MainActivity activity;

    private TextInputTesting() {
    }

    static MainActivity startGame() {
        // calls is static and outlives a test, so without this one test's callbacks would show up
        // in the next test's called and until checks.
        calls.clear();
        ClayHelper.destroy(); // ClayHelper keeps the first activity until then
        // frames come 16 ms apart, as on a device; by default Robolectric runs the next frame at once,
        // and the suggestible widgets, which lay out again after each layout, would never let it rest
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MiamiHelper keeps the first window size it sees, less a navigation bar that lies under the
        // window on a device (API 29+); Robolectric's window has none under it. The keyboard height
        // the widgets compute (window height - visible bottom) is then 0 here, as on a device.
        Rect visible = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
        // Writes the private static field by reflection, as a point of the visible frame's right
        // and bottom, so the widgets see a window height equal to the visible bottom.
        ReflectionHelpers.setStaticField(MiamiHelper.class, "winSize", new Point(visible.right, visible.bottom));
        return activity;
    }

    /**
     * Joins name and args with single spaces; an Object[] argument (a String[] too) is printed by
     * Arrays.toString, so record("x", 1, new String[] {"a", "b"}) adds "x 1 [a, b]". Other arrays,
     * such as int[], print as their plain toString.
     */
    static void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        for (Object a : args) {
            sb.append(' ').append(a instanceof Object[] ? Arrays.toString((Object[]) a) : a);
        }
        calls.add(sb.toString());
    }

    /**
     * Runs the calls on the GL thread, as the C++ game makes them, while the UI thread runs frame by
     * frame (the suggestible widgets lay out again after every layout: the UI thread is never idle).
     */
    static <T> T game(Callable<T> calls) throws Exception {
        // A FutureTask lets this thread poll isDone and then take the result; get rethrows a
        // failure of the call wrapped in ExecutionException.
        FutureTask<T> task = new FutureTask<>(calls);
        Cocos2dxHelper.runOnGLThread(task);
        // Polling through until, not blocking in get, keeps the main looper advancing while the GL
        // call runs; the main looper moves only when this thread drives it.
        until(task::isDone);
        return task.get();
    }

    /**
     * Wraps the Runnable as a Callable that returns null, so both overloads share one path.
     */
    static void game(Runnable calls) throws Exception {
        game(() -> {
            calls.run();
            return null;
        });
    }

    /**
     * Lets the UI thread run frame by frame for ms, the window redrawn each frame as a device does
     * (view animations advance only while drawn).
     */
    static void frames(long ms) {
        // Rounds ms up to whole 16 ms frames: ms = 20 runs frames at t = 0 and t = 16 (32 ms), ms
        // = 0 runs none.
        for (long t = 0; t < ms; t += 16) {
            // Invalidating the decor view makes each frame draw, and view animations advance only
            // while drawn.
            activity.getWindow().getDecorView().invalidate();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Lets the UI thread run for ms, then the GL thread run what was posted to it. */
    static void settle(long ms) throws InterruptedException {
        // Runs at least one frame, even for ms = 0.
        frames(Math.max(ms, 16));
        CountDownLatch latch = new CountDownLatch(1);
        // The latch is counted down only when the GL thread reaches this runnable.
        Cocos2dxHelper.runOnGLThread(latch::countDown);
        // Fails the test if the GL thread has not reached the latch within 5 seconds of real time.
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    /** Runs the UI thread until the condition holds (work on other threads may be under way). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds, each one 16 ms frame of looper time plus 10 ms of real sleep; the
        // sleep gives other threads real time, since idleFor only advances the looper's clock.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            frames(16);
            Thread.sleep(10);
        }
        // The message lists every recorded call, so a timeout shows which callbacks did arrive.
        assertTrue("condition not reached; calls: " + calls, condition.getAsBoolean());
    }

    /**
     * Matches one whole recorded string, such as "name a b", not a prefix.
     */
    static boolean called(String call) {
        return calls.contains(call);
    }

    /** Types as the soft keyboard does, through the view's input connection. */
    static void type(TextView view, String text) {
        // A new EditorInfo each call; newCursorPosition 1 puts the cursor after the committed
        // text. A TextView that is not editable returns no connection, and this line then throws
        // NullPointerException.
        view.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    }

    /**
     * Depth-first, the root before its children, children in index order; find and shown rely on
     * this order.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(find(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /** The shown view of type whose text is text. */
    static <T extends TextView> T shown(View root, Class<T> type, String text) {
        for (T view : find(root, type)) {
            // contentEquals compares characters, so styled text (a Spanned) still matches; hidden
            // views are skipped and the first match in find's order wins.
            if (view.isShown() && text.contentEquals(view.getText())) {
                return view;
            }
        }
        throw new AssertionError("no shown " + type.getSimpleName() + " \"" + text + "\"");
    }

    /** Taps as a finger does: the view must be shown and enabled. */
    static void tap(View view) {
        // checkedPerformClick throws if the view is not visible or not enabled, and returns false
        // when no click listener ran, which the assert turns into a failure.
        assertTrue(shadowOf(view).checkedPerformClick());
    }
}

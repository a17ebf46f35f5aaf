/*
 * Builds MainActivity through Robolectric's full create, start and resume sequence for each test,
 * optionally from a launch intent, and tears it down through pause, stop and destroy at most once.
 * Shadowed native callbacks append to the shared natives list, which each new rig empties so that
 * a test sees only its own events.
 */
package jp.co.cyberagent.miami;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The game's host for the tests: MainActivity started as Android starts it, and ended (once); and
 * the game's native callbacks as the tests' shadows record them. Waits for the main and GL
 * threads: GameThread.
 */
public final class SdkRig {
    /** The native callbacks the game received, in order (shadows add them); cleared at each start. */
    public static final List<String> natives = Collections.synchronizedList(new ArrayList<>());

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private boolean closed;

    public SdkRig() {
        this(null);
    }

    /** Started by the given intent, as a launcher or a link starts the game. */
    public SdkRig(Intent launch) {
        natives.clear();
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
    }

    /** Ends the activity (once): ClayHelper keeps it until onDestroy. */
    public void close() {
        if (!closed) {
            closed = true;
            controller.pause().stop().destroy();
        }
    }
}

/*
 * Immutable holder for the two values fixed at construction, returned unchanged through the
 * MiamiPointer interface.
 */
package jp.co.cyberagent.miami.widget;

import android.app.Activity;

/**
 * Base of the dialog widgets the game creates: the native pointer its callbacks carry and the
 * activity they show on.
 */
public class MiamiWidget implements MiamiPointer {
    /**
     * Kept only as a plain long; this class never uses it for anything but getPointer.
     */
    private final long pointer;
    private final Activity activity;

    public MiamiWidget(long pointer, Activity activity) {
        this.pointer = pointer;
        this.activity = activity;
    }

    @Override
    public long getPointer() {
        return pointer;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }
}

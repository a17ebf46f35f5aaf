/*
 * The scroll position changes only when code calls the ScrollView scrolling methods; every change,
 * whatever its cause, is passed to the optional listener as the new left and top offsets.
 */
package jp.co.cyberagent.miami.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Full-window ScrollView that only code scrolls. Touches its child leaves unconsumed pass through
 * to the views behind it, unless stopPropagation is set, in which case it consumes them.
 */
public class MiamiTouchThroghtScrollView extends ScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged(int x, int y);
    }

    private OnScrollChangedListener onScrollChangedListener;
    /**
     * Starts false, so by default touches pass through to the views behind.
     */
    private boolean stopPropagation = false;

    public MiamiTouchThroghtScrollView(Context context) {
        super(context);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        onScrollChangedListener = listener;
    }

    public void setStopPropagation(boolean stopPropagation) {
        this.stopPropagation = stopPropagation;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedListener != null) {
            onScrollChangedListener.onScrollChanged(l, t);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // No finger scrolling: every touch goes to the child first.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false marks the event as unconsumed, so the framework offers it to the views
        // behind; with stopPropagation true the event is consumed here and goes no further.
        return stopPropagation;
    }
}

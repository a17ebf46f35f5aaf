/*
 * FrameLayout that stores a long pointer value and its Activity, which callers read back through
 * MiamiPointer. The Context-only constructor leaves the pointer at 0 and the activity null; only
 * the pointer/Activity constructor sets them.
 */
package jp.co.cyberagent.miami.widget.layout;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import jp.co.cyberagent.miami.widget.MiamiPointer;

/**
 * FrameLayoutに、ポインタとActivityを保持するMiamiPointerを実装したレイアウト。
 */
public class MiamiFrameLayout extends FrameLayout implements MiamiPointer {

    protected long miamiPointer;
    protected Activity activity;

    public MiamiFrameLayout(Context context) {
        super(context);
    }

    public MiamiFrameLayout(long pointer, Activity activity) {
        // The Activity also serves as the view's Context.
        super(activity);
        this.miamiPointer = pointer;
        this.activity = activity;
    }

    @Override
    public long getPointer() {
        return miamiPointer;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }
}

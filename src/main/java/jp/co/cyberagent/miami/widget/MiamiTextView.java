/*
 * Plain TextView subclass that adds a static width helper usable with any TextView.
 */
package jp.co.cyberagent.miami.widget;

import android.content.Context;
import android.widget.TextView;

/**
 * TextView that can tell how wide a string would be drawn with its own paint.
 */
public class MiamiTextView extends TextView {

    public MiamiTextView(Context context) {
        super(context);
    }

    /**
     * Width in pixels that view needs to show text on one line: the text measured with the view's
     * paint (size and typeface), rounded up, plus the horizontal padding.
     */
    public static float getTextWidth(TextView view, String text) {
        // For example, text measured at 40.2 px with 8 px of padding on each side gives 41 + 16 =
        // 57.
        return (float) Math.ceil(view.getPaint().measureText(text))
                + view.getPaddingLeft() + view.getPaddingRight();
    }
}

/*
 * The paints are set up once in the constructor from dimension resources and reused on every draw.
 * onDraw derives the line positions from the view's current size, so the grid follows any resize.
 */
package jp.co.cyberagent.miami.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import jp.co.cyberagent.miami.R;

/**
 * Transparent overlay for a square crop preview that draws the rule-of-thirds grid: two vertical
 * and two horizontal lines, each a light line over a wider dark shadow so it shows on any image.
 */
public class RuleOfThirdIndicatorView extends View {
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RuleOfThirdIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha 204 of 255 gives white at about 80 percent opacity; the shadow's alpha of 64 gives
        // black at 25 percent.
        highlightPaint.setColor(Color.argb(204, 255, 255, 255));
        highlightPaint.setStrokeWidth(getResources().getDimension(R.dimen.rule_of_third_highlight_width));
        shadowPaint.setColor(Color.argb(64, 0, 0, 0));
        shadowPaint.setStrokeWidth(getResources().getDimension(R.dimen.rule_of_third_shadow_width));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // The shadow pass runs first, so the narrower highlight lands on top of it.
        for (Paint paint : new Paint[]{shadowPaint, highlightPaint}) {
            for (int i = 1; i <= 2; i++) {
                // Lines sit at i/3 of each dimension; for example, a 300 by 300 view gets lines at
                // 100 and 200 on both axes.
                float x = width * i / 3f;
                float y = height * i / 3f;
                canvas.drawLine(x, 0, x, height, paint);
                canvas.drawLine(0, y, width, y, paint);
            }
        }
    }
}

/*
 * Builds MiamiEditText widgets with a shared look: a rounded background picked by focus state,
 * plus text and hint colors fetched through MiamiHelper. Both public creators pass a new widget
 * through applyCommonProperty, which changes it in place and returns the same instance.
 */
package jp.co.cyberagent.miami.widget.factory;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.R;
import jp.co.cyberagent.miami.util.LayoutUtil;
import jp.co.cyberagent.miami.widget.MiamiCommunicationSuggestibleEditText;
import jp.co.cyberagent.miami.widget.MiamiEditText;

/**
 * 共通設定済みのMiamiEditTextを提供するファクトリ。
 */
public class MiamiEditTextFactory {

    /**
     * Radius is in dp and goes through LayoutUtil.dp2px before each use, so the on-screen curve
     * scales with display density.
     */
    private static final int CORNER_RADIUS = 15;

    public static MiamiEditText createChatEditText(Context context) {
        return applyCommonProperty(new MiamiEditText(context));
    }

    public static MiamiCommunicationSuggestibleEditText createCommunicationSuggestbleEditText(
            Context context) {
        // The cast cannot fail because applyCommonProperty returns the very object it was given,
        // which here is a MiamiCommunicationSuggestibleEditText.
        return (MiamiCommunicationSuggestibleEditText) applyCommonProperty(
                new MiamiCommunicationSuggestibleEditText(context));
    }

    /**
     * テキスト系の共通設定を適用
     *
     * @param object テキスト設定を適用するオブジェクト
     * @return テキストに設定ずみのオブジェクト。引数と同一
     */
    private static MiamiEditText applyCommonProperty(MiamiEditText object) {
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(LayoutUtil.dp2px(CORNER_RADIUS));
        normal.setColor(MiamiHelper.getColor(R.color.V2_LIGHT_MEDIUM));
        // The stroke width of 1 is passed through as pixels, unlike the radius, which is converted
        // from dp.
        normal.setStroke(1, MiamiHelper.getColor(R.color.V2_LIGHT_BASIC));

        GradientDrawable focused = new GradientDrawable();
        focused.setCornerRadius(LayoutUtil.dp2px(CORNER_RADIUS));
        focused.setColor(MiamiHelper.getColor(R.color.V2_LIGHT_MEDIUM));
        focused.setStroke(1, MiamiHelper.getColor(R.color.V2_LIGHT_BASIC));

        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first entry that matches, in the order added. The focused
        // entry must come first, because the empty state set matches every state and would
        // otherwise hide it.
        background.addState(new int[]{android.R.attr.state_focused}, focused);
        background.addState(new int[]{}, normal);
        object.setBackgroundDrawable(background);
        object.setTextColor(MiamiHelper.getColor(R.color.V2_DARK_STRONGER));
        object.setHintTextColor(MiamiHelper.getColor(R.color.V2_MEDIUMDARK_WEAK));

        return object;
    }
}

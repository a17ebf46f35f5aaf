/*
 * Converts pixels to and from dp using display metrics stored by init, and scales pixel sizes by
 * MiamiHelper's scale factors; init must run before px2dp or dp2px.
 */
package jp.co.cyberagent.miami.util;

import android.util.DisplayMetrics;
import android.view.ViewGroup;

import jp.co.cyberagent.miami.MiamiHelper;

public class LayoutUtil {
	static private DisplayMetrics metrics;
	
	static public void init(DisplayMetrics metrics) {
		LayoutUtil.metrics = metrics;
	}
	
	static public int px2dp(int px) {
		// At densityDpi 320 the factor is 2.0, so 100 px gives 50; the cast truncates.
		return (int)(px / (metrics.densityDpi / 160.0f));
	}
	
	static public int dp2px(float dp) {
		return (int)(dp * (metrics.densityDpi / 160.0f));
	}
	
	static public ViewGroup.LayoutParams createMatchParentLayoutParams() {
		return new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	static public int px2ScaledWidthPx(int width) {
		return (int)(MiamiHelper.getScaleX() * width);
	}
	
	static public int px2ScaledHeightPx(int height) {
		return (int)(MiamiHelper.getScaleY() * height);
	}
}

/*
 * Declares access to a long pointer value and an Activity.
 */
package jp.co.cyberagent.miami.widget;

import android.app.Activity;

public interface MiamiPointer {
    long getPointer();
    Activity getActivity();
}

/*
 * Drives the input toolbar under Robolectric at xhdpi and checks what it hands to the game's
 * native side. The shadow replaces the toolbar's two native callbacks with calls to record, so
 * each test reads the order and arguments of those callbacks from calls. Each test builds the
 * toolbar through game, configures and shows it, and waits with settle before it looks up the edit
 * field in the activity's decor view. Only then does it type or tap. The first test covers
 * character filtering, the remaining-length counter, both send paths, the bar's height and the
 * input type; the second covers the minimum-length gate.
 */
package jp.co.cyberagent.miami.ui;

import static jp.co.cyberagent.miami.ui.TextInputTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import jp.co.cyberagent.miami.MainActivity;
import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.R;
import jp.co.cyberagent.miami.widget.MiamiEditText;
import jp.co.cyberagent.miami.widget.MiamiTextView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MiamiInputToolbarTest.ShadowInputToolbar.class, qualifiers = "xhdpi")
public class MiamiInputToolbarTest {

    /**
     * Only the two native entry points are replaced; the rest of the toolbar runs its real code,
     * and extending ShadowViewGroup keeps the usual view shadowing for it.
     */
    @Implements(MiamiInputToolbar.class)
    public static class ShadowInputToolbar extends ShadowViewGroup {
        @Implementation
        protected void onPointerDownOk(long pointer, String text) {
            // Each entry reads as name, pointer and text separated by spaces, for example
            // "onPointerDownOk 11 1234", which is the form the first test compares against.
            record("onPointerDownOk", pointer, text);
        }

        @Implementation
        protected void onPointerDownReturn(long pointer, String text) {
            record("onPointerDownReturn", pointer, text);
        }
    }

    @Test
    public void countsDownAndGivesTheTextOnOkAndReturn() throws Exception {
        MainActivity activity = startGame();
        // The 11 passed here is the pointer that comes back in every callback, which is how the
        // expected list ties each call to this toolbar.
        MiamiInputToolbar toolbar = game(() -> new MiamiInputToolbar(11L));
        game(() -> {
            toolbar.setMaxLength(20);
            toolbar.setOkButtonTitle("Post");
            toolbar.setInputType(3); // numbers only
            toolbar.show();
        });
        // The lookups below run only after settle has given show time to add the views and move
        // focus.
        settle(200);
        View decor = activity.getWindow().getDecorView();
        MiamiEditText edit = find(decor, MiamiEditText.class).get(0);
        assertTrue(edit.hasFocus());

        // Worked through: "a1b2c3" under the numbers-only type keeps "123", the next "4" is
        // appended to give "1234", and with a maximum length of 20 the counter shows 20 - 4 = 16.
        type(edit, "a1b2c3");
        type(edit, "4"); // typing goes on after the filtered text
        settle(200);
        assertEquals("1234", edit.getInputValue());
        assertEquals("16", find(decor, MiamiTextView.class).get(0).getText().toString());

        // The Post button and the IME send action each pass the same text, each through its own
        // callback, and the expected list fixes that order.
        tap(shown(decor, Button.class, "Post"));
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        settle(0);
        assertEquals("[onPointerDownOk 11 1234, onPointerDownReturn 11 1234]", calls.toString());

        // the bar's background reaches keyboard_bg_height below the bar
        View bar = ((ViewGroup) toolbar).getChildAt(0);
        // The expected height is the sum of two dimension resources in pixels, so the check does
        // not depend on the density qualifier.
        assertEquals(MiamiHelper.getPixel(R.dimen.bar_height) + MiamiHelper.getPixel(R.dimen.keyboard_bg_height),
                bar.getLayoutParams().height);
        // suggestions off still leaves a text field
        game(() -> toolbar.setEnabledAutoComplete(false));
        settle(0);
        // Masking with TYPE_MASK_CLASS compares only the class bits. Turning auto-complete off
        // leaves the class as TYPE_CLASS_TEXT, whatever setInputType chose earlier.
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType() & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void textBelowTheRequiredLengthIsNotSent() throws Exception {
        MainActivity activity = startGame();
        MiamiInputToolbar toolbar = game(() -> new MiamiInputToolbar(12L));
        game(() -> {
            // With a required length of 3, the two typed characters stay below it. The send action
            // therefore produces no callback, and the button shows the SEND_DEACTIVE title and is
            // disabled.
            toolbar.setRequireLength(3);
            toolbar.show();
        });
        settle(200);
        View decor = activity.getWindow().getDecorView();
        MiamiEditText edit = find(decor, MiamiEditText.class).get(0);

        type(edit, "ab");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        settle(200);
        assertTrue(calls.isEmpty());
        assertFalse(shown(decor, Button.class, MiamiHelper.getString(R.string.SEND_DEACTIVE)).isEnabled());

        // Text set from the game side also counts: "abcd" has 4 characters, at least the 3
        // required, so the button switches to its SEND title and is enabled.
        game(() -> {
            toolbar.blur();
            toolbar.setText("abcd");
        });
        settle(200);
        assertTrue(shown(decor, Button.class, MiamiHelper.getString(R.string.SEND)).isEnabled());
    }
}

/*
 * Drives the free input toolbar from both the game's side and the keyboard's. The game gives the
 * bar a height, and the test types two lines and presses send on the keyboard. It then checks that
 * a volume key passes through and that back removes the bar. The shadow records the native
 * callbacks, and for onRemove it also records the name of the thread it ran on.
 */
package jp.co.cyberagent.miami.ui;

import static jp.co.cyberagent.miami.ui.TextInputTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import jp.co.cyberagent.miami.MainActivity;
import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.widget.MiamiEditText;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MiamiFreeInputToolbarTest.ShadowFreeInputToolbar.class)
public class MiamiFreeInputToolbarTest {

    @Implements(MiamiFreeInputToolbar.class)
    public static class ShadowFreeInputToolbar extends ShadowViewGroup {
        @Implementation
        protected void onInputEnded(long pointer) {
            record("onInputEnded", pointer);
        }

        @Implementation
        protected void onPointerDownReturn(long pointer, String text) {
            record("onPointerDownReturn", pointer, text);
        }

        @Implementation
        protected void onRemove(long pointer) {
            // The thread name lets the test check which thread hears of the removal.
            record("onRemove", pointer, Thread.currentThread().getName());
        }
    }

    @Test
    public void takesTheHeightTheGameSetsAndGivesTheTextOnReturn() throws Exception {
        MainActivity activity = startGame();
        // 21 is the pointer each recorded callback carries.
        MiamiFreeInputToolbar toolbar = game(() -> new MiamiFreeInputToolbar(21L));
        game(() -> {
            toolbar.show();
            toolbar.setHeight(120);
            toolbar.focus();
        });
        settle(200);
        MiamiEditText edit = find(activity.getWindow().getDecorView(), MiamiEditText.class).get(0);
        // The field measures the set height plus the status bar: with a status bar of 24, that is
        // 120 + 24 = 144.
        assertEquals(120 + MiamiHelper.getStatusBarHeight(), edit.getHeight());
        assertEquals(0, ((View) toolbar.getParent()).getScrollY()); // no keyboard: the bar stays at the bottom

        type(edit, "two\nlines");
        // Send on the keyboard first ends input and then returns the text with its newline, as the
        // expected order shows.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        settle(0);
        assertFalse(edit.hasFocus()); // the keyboard closes
        assertEquals("[onInputEnded 21, onPointerDownReturn 21 two\nlines]", calls.toString());

        // A volume key is not taken: onKeyDown returns false, so it goes on to the system.
        assertFalse(edit.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        calls.clear();
        // Back should record onRemove; its return value is not checked.
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(0);
        assertEquals("[onRemove 21 GLThread]", calls.toString()); // the game hears of it on its own thread
    }
}

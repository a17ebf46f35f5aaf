/*
 * Checks the chat toolbar on a started game. The toolbar is built and fed sticker data through
 * game calls. The test then types, taps the send, sticker and keyboard buttons, and picks a
 * sticker, comparing the recorded callbacks with expected strings. Each string gives a call's name
 * followed by its arguments, and calls is cleared between steps so each assert covers only the
 * step before it.
 */
package jp.co.cyberagent.miami.ui;

import static jp.co.cyberagent.miami.ui.TextInputTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ScrollView;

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
import jp.co.cyberagent.miami.widget.MiamiTouchThroghtScrollView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MiamiChatToolbarTest.ShadowChatToolbar.class)
public class MiamiChatToolbarTest {

    /**
     * Replaces the toolbar's native callbacks with recorders, so the test needs no native library
     * and sees which callbacks fire, in order.
     */
    @Implements(MiamiChatToolbar.class)
    public static class ShadowChatToolbar extends ShadowViewGroup {
        @Implementation
        protected void onPointerDownSend(long ptr, String text) {
            record("onPointerDownSend", ptr, text);
        }

        @Implementation
        protected void onWillOpenStickerView(long ptr) {
            record("onWillOpenStickerView", ptr);
        }

        @Implementation
        protected void onPointerDownSticker(long ptr, String value, boolean isFromHistory) {
            record("onPointerDownSticker", ptr, value, isFromHistory);
        }

        @Implementation
        protected void onPointerDownModeChange() {
            record("onPointerDownModeChange");
        }
    }

    /**
     * A file URI naming no file, used for both stickers; the test checks counts and picks, not
     * images.
     */
    private static final String IMAGE = "file:///nonexistent/sticker.png";

    @Test
    public void sendsTextAndStickersAndChangesMode() throws Exception {
        MainActivity activity = startGame();
        // 31 is the pointer every callback of this toolbar must report.
        MiamiChatToolbar chat = game(() -> new MiamiChatToolbar(31L));
        game(() -> {
            chat.setEnabledSticker(true);
            chat.addStickerSeries("\u2605", 1); // one series: the panel has no tabs
            chat.addSticker(0, "st-1", IMAGE, 1, "", "FF0000", "wave", true, 0, 0, false);
            chat.addSticker(0, "st-2", IMAGE, 0, "", "", "", false, 0, 0, false);
            chat.updateStickerView();
            chat.show();
            chat.open(0);
        });
        settle(300);
        View decor = activity.getWindow().getDecorView();

        MiamiEditText edit = find(decor, MiamiEditText.class).get(0);
        type(edit, "hello");
        settle(300);
        tap(shown(decor, Button.class, MiamiHelper.getString(R.string.SEND)));
        settle(0);
        // Send hands the typed text to the game together with the toolbar's pointer.
        assertEquals("[onPointerDownSend 31 hello]", calls.toString());

        calls.clear();
        tap(shown(decor, Button.class, MiamiHelper.getString(R.string.STAMP)));
        settle(300);
        ScrollView scroll = find(decor, MiamiTouchThroghtScrollView.class).get(0);
        // With the sticker panel open, the scroll view sits at the sticker frame height plus the
        // tab frame height.
        assertEquals(MiamiHelper.getPixel(R.dimen.sticker_frame_height) + MiamiHelper.getPixel(R.dimen.sticker_tab_frame_height),
                scroll.getScrollY());
        GridView grid = null;
        // Every page holds a GridView; only a shown one is kept, the last if several are shown.
        for (GridView g : find(decor, GridView.class)) {
            if (g.isShown()) grid = g;
        }
        assertEquals(2, grid.getCount());
        // the page's stickers hold no file descriptors, so its arguments can go in an intent
        Bundle page = activity.getFragmentManager().getFragments().get(0).getArguments();
        assertFalse(new Intent().putExtras(page).hasFileDescriptors());
        // Position 1 is st-2, the second sticker added to series 0.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        settle(0);
        // The first two callbacks come from the sticker button tap, made after calls was cleared;
        // only the last comes from the pick.
        assertEquals("[onWillOpenStickerView 31, onPointerDownModeChange, onPointerDownSticker 31 st-2 false]",
                calls.toString());

        // back to the keyboard
        tap(shown(decor, Button.class, MiamiHelper.getString(R.string.KEYBOARD)));
        settle(100);
        // Going back to the keyboard gives focus to the same field the test typed into.
        assertTrue(edit.hasFocus());

        // the game renews the sticker data
        game(() -> {
            chat.resetStickerView();
            chat.addStickerSeries("\u2605", 1);
            chat.updateStickerView();
        });
        settle(100);
        // The tab is read through game, on the GL thread as the game would read it; after the
        // reset and a single series, it is back at 0.
        assertEquals(0, (int) game(() -> chat.getCurrentTab()));
    }
}

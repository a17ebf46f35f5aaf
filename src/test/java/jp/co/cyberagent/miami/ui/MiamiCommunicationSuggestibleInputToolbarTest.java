/*
 * Exercises the suggestible toolbar's mention and hashtag flow. Typing "@" or "#" makes it ask the
 * game for suggestions, and the game's answer fills a dropdown that loads a thumbnail. Sending
 * with a hashtag first asks the game to check it, and the OK callback follows only after the game
 * replies. Because filtering and loading run off the UI thread, the test polls with until rather
 * than settling once.
 */
package jp.co.cyberagent.miami.ui;

import static jp.co.cyberagent.miami.ui.TextInputTesting.*;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxHelper;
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
import jp.co.cyberagent.miami.widget.MiamiCommunicationSuggestibleEditText;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MiamiCommunicationSuggestibleInputToolbarTest.ShadowSuggestibleToolbar.class,
        MiamiCommunicationSuggestibleInputToolbarTest.RealFilter.class})
public class MiamiCommunicationSuggestibleInputToolbarTest {

    /** Robolectric's own Filter shadow filters on the calling thread; this one keeps the real worker thread. */
    @Implements(Filter.class)
    public static class RealFilter {
    }

    // Records the three native callbacks; array arguments show up in the expected strings as
    // bracketed lists.
    @Implements(MiamiCommunicationSuggestibleInputToolbar.class)
    public static class ShadowSuggestibleToolbar extends ShadowViewGroup {
        @Implementation
        protected void onRequestSuggests(long pointer, String keyword, int type) {
            record("onRequestSuggests", pointer, keyword, type);
        }

        @Implementation
        protected void onRequestReplaceHashtag(long pointer, String[] hashtags) {
            record("onRequestReplaceHashtag", pointer, hashtags);
        }

        @Implementation
        protected void onPointerDownOk(long pointer, String text, String textWithIds, String[] ids, String[] names,
                                       String[] hashtags) {
            record("onPointerDownOk", pointer, text, textWithIds, ids, names, hashtags);
        }
    }

    // A one-element array of zero, passed for each of the four int-array arguments of setSuggests.
    private static final int[] NO = {0};

    @Test
    public void suggestsMentionsAndChecksHashtagsBeforeSending() throws Exception {
        MainActivity activity = startGame();
        // 41 is the pointer every recorded callback carries.
        MiamiCommunicationSuggestibleInputToolbar toolbar = game(() -> new MiamiCommunicationSuggestibleInputToolbar(41L));
        game(toolbar::show);
        settle(200);
        View decor = activity.getWindow().getDecorView();
        MiamiCommunicationSuggestibleEditText edit = find(decor, MiamiCommunicationSuggestibleEditText.class).get(0);
        ListView list = edit.getListView();

        File wide = new File(activity.getCacheDir(), "wide.png"); // a landscape thumbnail
        try (FileOutputStream out = new FileOutputStream(wide)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        type(edit, "hi @");
        // The expected text has two spaces because the keyword after a bare "@" is empty, and its
        // type is 0; the hashtag later asks with keyword cats and type 1.
        until(() -> called("onRequestSuggests 41  0"));
        game(() -> toolbar.setSuggests("", new String[] {"u1"}, new String[] {"Alice"}, new String[] {"file://" + wide},
                NO, NO, NO, NO));
        // The list appears only after the filter, on its worker thread, publishes the one
        // suggestion.
        until(() -> list.isShown() && list.getChildCount() == 1);
        until(() -> !list.getChildAt(0).findViewById(R.id.user_thumbnail_progress).isShown()); // loaded
        // Clicking the row puts the picked name and a trailing space in place of the "@".
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertEquals("hi @Alice ", edit.getInputValue());

        calls.clear();
        Button send = shown(decor, Button.class, MiamiHelper.getString(R.string.SEND));
        CountDownLatch frame = new CountDownLatch(1); // the game's thread is busy with a frame meanwhile
        // The 5 s bound keeps the GL thread from waiting forever if the test fails before
        // countDown.
        Cocos2dxHelper.runOnGLThread(new FutureTask<>(() -> frame.await(5, TimeUnit.SECONDS)));
        tap(send);
        tap(send); // a second quick tap sends nothing more
        frame.countDown();
        // The send reaches the game only after the held frame ends, so the test polls for it.
        until(() -> !calls.isEmpty());
        settle(100);
        // The text keeps the space after the name, so two spaces separate it from the text with
        // ids, which has the id in place of the name; the arrays hold the id, the name and no
        // hashtags.
        assertEquals("[onPointerDownOk 41 hi @Alice  hi @u1  [u1] [Alice] []]", calls.toString());

        // Typing continues after the earlier text, as the later expected strings show.
        type(edit, "#cats");
        until(() -> called("onRequestSuggests 41 cats 1"));
        // Answers the hashtag request with no suggestions.
        game(() -> toolbar.setSuggests("cats", new String[0], new String[0], new String[0], NO, NO, NO, NO));
        calls.clear();
        tap(shown(decor, Button.class, MiamiHelper.getString(R.string.SEND)));
        // With a hashtag in the text, send first asks the game to check the hashtags instead of
        // sending.
        until(() -> called("onRequestReplaceHashtag 41 [cats]"));
        // The game's reply lets the send go on, so OK is the second recorded call.
        game(() -> toolbar.onSuccessReplaceWordsWithValidWords(new String[] {"cats"}, new String[] {"cats"}));
        until(() -> calls.size() == 2);
        assertEquals("onPointerDownOk 41 hi @Alice #cats hi @u1 #cats [u1] [Alice] [cats]", calls.get(1));

        edit.setSelection(0, 10); // "hi @Alice ", pasted over with longer text
        type(edit, "hello everyone ");
        // Overwriting the mention drops its id, so the text with ids keeps only the new words and
        // the hashtag.
        assertEquals("hello everyone #cats", edit.getTextWithSuggestedIds());
    }

    @Test
    public void keepsIdsAndTagsThatLookLikePatterns() throws Exception {
        MainActivity activity = startGame();
        MiamiCommunicationSuggestibleInputToolbar toolbar = game(() -> new MiamiCommunicationSuggestibleInputToolbar(42L));
        game(() -> {
            toolbar.show();
            // Values holding "+" check that they are matched as plain text, not as patterns: c++
            // and u+1 come back whole in both callbacks.
            toolbar.setTextWithMetadata("to @Bob #c++ now", "to @u+1 #c++ now", new String[] {"u+1"},
                    new String[] {"Bob"}, new String[] {"c++"}, 1);
        });
        settle(100);
        calls.clear();
        tap(shown(activity.getWindow().getDecorView(), Button.class, MiamiHelper.getString(R.string.SEND)));
        until(() -> called("onRequestReplaceHashtag 42 [c++]"));
        game(() -> toolbar.onSuccessReplaceWordsWithValidWords(new String[] {"c++"}, new String[] {"c++"}));
        until(() -> calls.size() == 2);
        assertEquals("onPointerDownOk 42 to @Bob #c++ now to @u+1 #c++ now [u+1] [Bob] [c++]", calls.get(1));

        game(() -> toolbar.setEnabledAutoComplete(false)); // suggestions off still leaves a text field
        settle(0);
        MiamiCommunicationSuggestibleEditText edit = find(activity.getWindow().getDecorView(),
                MiamiCommunicationSuggestibleEditText.class).get(0);
        // Masking with TYPE_MASK_CLASS compares only the class bits and ignores flags.
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType() & InputType.TYPE_MASK_CLASS);
    }
}

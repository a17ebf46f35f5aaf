/*
 * Tests the two full-screen text editors. Each is built and shown through game, and the test types
 * text and presses the editor's OK or enter control. The shadows record the onPointerDownOk
 * callbacks. The plain editor reports the text alone, while the suggestible one also reports the
 * text with ids and the id, name and hashtag arrays, and its view must leave the content root when
 * deleted.
 */
package jp.co.cyberagent.miami.ui;

import static jp.co.cyberagent.miami.ui.TextInputTesting.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.cyberagent.miami.MainActivity;
import jp.co.cyberagent.miami.R;
import jp.co.cyberagent.miami.widget.MiamiCommunicationSuggestibleEditText;
import jp.co.cyberagent.miami.widget.MiamiEditText;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MiamiInputFullScreenTest.ShadowInputFullScreen.class,
        MiamiInputFullScreenTest.ShadowSuggestibleFullScreen.class})
public class MiamiInputFullScreenTest {

    // Replaces the native OK callbacks so the tests run without the native library.
    @Implements(MiamiInputFullScreen.class)
    public static class ShadowInputFullScreen {
        @Implementation
        protected void onPointerDownOk(long pointer, String text) {
            record("onPointerDownOk", pointer, text);
        }
    }

    @Implements(MiamiCommunicationSuggestibleInputFullScreen.class)
    public static class ShadowSuggestibleFullScreen {
        @Implementation
        protected void onPointerDownOk(long pointer, String text, String textWithIds, String[] ids, String[] names,
                                       String[] hashtags) {
            record("onPointerDownOk", pointer, text, textWithIds, ids, names, hashtags);
        }
    }

    @Test
    public void givesTheTypedTextOnEnter() throws Exception {
        MainActivity activity = startGame();
        // 51 is the pointer the callback reports.
        MiamiInputFullScreen editor = game(() -> new MiamiInputFullScreen(51L));
        game(() -> {
            // The title set here is the label the test later finds the button by.
            editor.setOkButtonTitle("Done");
            editor.show();
        });
        settle(500);
        View overlay = activity.findViewById(R.id.input_fullscreen_content);
        MiamiEditText edit = find(overlay, MiamiEditText.class).get(0);

        type(edit, "a note\non two lines");
        tap(shown(activity.getWindow().getDecorView(), Button.class, "Done"));
        overlay.getRootView().requestLayout(); // as the closing keyboard resizes the window (adjustResize)
        settle(500);
        // The newline survives into the callback.
        assertEquals("[onPointerDownOk 51 a note\non two lines]", calls.toString());
    }

    @Test
    public void suggestibleEditorGivesTheTypedTextOnEnterAndGoesAway() throws Exception {
        MainActivity activity = startGame();
        ViewGroup root = activity.findViewById(R.id.cocos_content_root_view);
        // Counted before the editor exists, so the end can check that deleteView leaves the root
        // as it was.
        int children = root.getChildCount();
        MiamiCommunicationSuggestibleInputFullScreen editor =
                game(() -> new MiamiCommunicationSuggestibleInputFullScreen(52L));
        game(editor::show);
        settle(500);
        MiamiCommunicationSuggestibleEditText edit = find(root, MiamiCommunicationSuggestibleEditText.class).get(0);

        type(edit, "plain words");
        // The enter control is found by its id, since this test sets no title for it.
        tap(activity.findViewById(R.id.input_fullscreen_enter));
        // The callback arrives only after work on other threads, so the test polls for it.
        until(() -> !calls.isEmpty());
        // With no mention or hashtag, the text with ids equals the text and all three arrays are
        // empty.
        assertEquals("[onPointerDownOk 52 plain words plain words [] [] []]", calls.toString());

        game(editor::deleteView);
        assertEquals(children, root.getChildCount());
    }
}

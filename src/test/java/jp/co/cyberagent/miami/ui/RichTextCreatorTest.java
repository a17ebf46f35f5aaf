/*
 * Tests how RichTextCreator draws coloured text runs into an RGBA buffer and into text parts for
 * the engine. The shadow replaces the two native entry points with static fields that keep the
 * last size and pixel buffer, or the last parts array, and the test then inspects those fields.
 * The calls follow the engine's order: attach, setFontDefinition, append the runs, calculate the
 * size, create or createTextParts, then release. A second pass with a fixed one-line height checks
 * that lines falling outside it are dropped.
 */
package jp.co.cyberagent.miami.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static jp.co.cyberagent.miami.ui.TextInputTesting.game;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RichTextCreatorTest.ShadowRichTextCreator.class)
public class RichTextCreatorTest {

    @Implements(RichTextCreator.class)
    public static class ShadowRichTextCreator {
        /**
         * These statics keep whatever the last native call passed and are never reset, so each
         * check reads them right after the call that fills them.
         */
        static int width;
        static int height;
        static byte[] pixels;
        static Object[] parts;

        @Implementation
        protected static void nativeInitBitmapDC(int w, int h, byte[] rgba) {
            width = w;
            height = h;
            pixels = rgba;
        }

        @Implementation
        protected static void nativeInitTextPartDC(int w, int h, Object[] textParts) {
            parts = textParts;
        }
    }

    @Test
    public void drawsColouredRunsForTheEngine() throws Exception {
        TextInputTesting.startGame(); // the engine's context, for the font asset
        int[] size = game(() -> {
            RichTextCreator.attach();
            RichTextCreator.setFontDefinition("fonts/miami.ttf", 24, 0x11, 0, 0, 0, false, 0, 0, 0, 0,
                    false, false, "...", 255, 255, 255, 255);
            // A run is UTF-8 bytes, an RGBA colour and an optional touch id: "tap-red" here, none
            // for the second run.
            RichTextCreator.append("Red ".getBytes(UTF_8), 255, 0, 0, 255, "tap-red".getBytes(UTF_8));
            RichTextCreator.append("blue\nline".getBytes(UTF_8), 0, 0, 255, 255, null);
            // The size is calculated first so that getWidth and getHeight hold the dimensions that
            // create later passes on.
            assertTrue(RichTextCreator.calculateBitmapTotalSize(0, 0));
            return new int[] {(int) RichTextCreator.getWidth(), (int) RichTextCreator.getHeight()};
        });
        assertTrue(game(() -> RichTextCreator.create(0, 0, 0, 0)));
        assertEquals(size[0], ShadowRichTextCreator.width);
        assertEquals(size[1], ShadowRichTextCreator.height);
        // Four bytes per pixel, so the buffer length must be width × height × 4.
        assertEquals(size[0] * size[1] * 4, ShadowRichTextCreator.pixels.length);
        // Both run colours must appear among the drawn pixels.
        assertTrue(hasPixel(ShadowRichTextCreator.pixels, 255, 0, 0));
        assertTrue(hasPixel(ShadowRichTextCreator.pixels, 0, 0, 255));

        assertTrue(game(() -> RichTextCreator.createTextParts(0, 0)));
        Object[] parts = ShadowRichTextCreator.parts;
        assertEquals(3, parts.length);
        assertEquals("Red |tap-red|0", getField(parts[0], "text") + "|" + getField(parts[0], "touchId") + "|" + getField(parts[0], "line"));
        assertEquals("line|1|255", getField(parts[2], "text") + "|" + getField(parts[2], "line") + "|" + getField(parts[2], "b"));
        // The middle part carries non-empty data bytes.
        assertFalse(((byte[]) getField(parts[1], "data")).length == 0);
        // The creator is released before the second pass attaches again.
        game(RichTextCreator::release);

        // a fixed height of one 30 px line: the second line would lie below it and is left out
        game(() -> {
            RichTextCreator.attach();
            RichTextCreator.setFontDefinition("fonts/miami.ttf", 24, 0x11, 200, 30, 30, false, 0, 0, 0, 0,
                    false, false, "...", 255, 255, 255, 255);
            RichTextCreator.append("one\ntwo".getBytes(UTF_8), 255, 255, 255, 255, null);
            assertTrue(RichTextCreator.createTextParts(0, 0));
            RichTextCreator.release();
        });
        // Only the "one" line survives the fixed height.
        assertEquals(1, ShadowRichTextCreator.parts.length);
    }

    /** Whether an opaque pixel of about that colour is in the RGBA bytes. */
    private static boolean hasPixel(byte[] rgba, int r, int g, int b) {
        // Steps four bytes per pixel. Masking with 0xFF turns a signed byte into 0 to 255, so -1
        // reads as 255. Each channel may differ by less than 40 to allow for antialiasing, and an
        // alpha over 200 counts as opaque.
        for (int i = 0; i < rgba.length; i += 4) {
            if (Math.abs((rgba[i] & 0xFF) - r) < 40 && Math.abs((rgba[i + 1] & 0xFF) - g) < 40
                    && Math.abs((rgba[i + 2] & 0xFF) - b) < 40 && (rgba[i + 3] & 0xFF) > 200) {
                return true;
            }
        }
        return false;
    }
}

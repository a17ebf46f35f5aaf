package jp.co.cyberagent.clay;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ClayTextTest {

    @Test
    public void normalizesAsTheGameAsks() {
        String composed = "\u30AC";          // ガ
        String decomposed = "\u30AB\u3099";  // カ + combining voiced mark
        assertEquals(decomposed, ClayUnicode.normalizeNFD(composed));
        assertEquals(composed, ClayUnicode.normalizeNFC(decomposed));
        assertEquals("A", ClayUnicode.normalizeNFKC("\uFF21"));
        assertEquals("1", ClayUnicode.normalizeNFKD("\u2460"));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void localeAndDatesFollowTheDevice() {
        ClayHelper.init(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals("JP", ClayLocale.getCountry());
        assertEquals("ja", ClayLocale.getLanguage());

        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        assertEquals(9 * 3600 * 1000, DateTime.getOffset());
        Locale.setDefault(Locale.JAPAN);
        long noon = 1700000000000L; // 2023-11-15 07:13:20 JST
        assertEquals("7:13", DateTime.formatTime(noon));
        assertEquals("2023/11/15", DateTime.formatDate(noon));
    }
}

/*
 * Pins the JsonUtil behaviour the SDK relies on. An empty object gives a non-null Void. Text that
 * is not JSON fails as an IOException from all three toObject overloads. A null string gives null,
 * and toJson leaves out map entries whose value is null.
 */
package jp.co.cyberagent.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class JsonUtilTest {

    @Test
    public void makesANonNullVoidFromAnEmptyObject() throws IOException {
        // Async.VOID and every Void API success (Mine uploads) rest on this.
        assertNotNull(JsonUtil.toObject("{}", Void.class));
    }

    @Test
    public void parseErrorsComeOutAsIOExceptionAndNullsAreLeftOut() throws IOException {
        // An HTML body stands for any server reply that is not JSON.
        String html = "<html>502 Bad Gateway</html>";
        try {
            JsonUtil.toObject(html, Map.class);
            fail("String");
        } catch (IOException expected) {
        }
        try {
            JsonUtil.toObject(new StringReader(html), Map.class);
            fail("Reader");
        } catch (IOException expected) {
        }
        try {
            JsonUtil.toObject(html, (java.lang.reflect.Type) Map.class);
            fail("Type");
        } catch (IOException expected) {
        }
        // A NULL database column reads back as null, not as an error.
        assertNull(JsonUtil.toObject((String) null, Map.class));

        Map<String, Object> map = new HashMap<>();
        map.put("old_version", null);
        map.put("new_version", "2.0");
        // Only one key is left, so the expected string does not depend on HashMap iteration order.
        assertEquals("{\"new_version\":\"2.0\"}", JsonUtil.toJson(map));
    }
}

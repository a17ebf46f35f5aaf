/*
 * Checks that a general logger made from a class logs under the class's simple name and one made
 * from a string logs under that string. Warning and error map to Android's WARN and ERROR levels
 * as ShadowLog captures them.
 */
package jp.co.cyberagent.miami.logger;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerFactoryTest {

    @Test
    public void generalLoggersLogUnderTheirTag() {
        LoggerFactory.getGeneral(LoggerFactoryTest.class).warning("low battery");
        LoggerFactory.getGeneral("SecureStorage").error("no key");

        ShadowLog.LogItem warning = ShadowLog.getLogsForTag("LoggerFactoryTest").get(0);
        assertEquals(Log.WARN, warning.type);
        assertEquals("low battery", warning.msg);
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("SecureStorage").get(0).type);
    }
}

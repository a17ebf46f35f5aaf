/*
 * Robolectric tests of the Crashlytics and dynamic-link helpers, called through GameThread as the
 * game calls them. SdkRig starts the app with a launch intent that holds both dynamic-link extras
 * and is closed after each test. The first test reads back the one error-level line logged under
 * the FirebaseCrashlytics tag. The second test checks that deleteDynamicLinksData removes the two
 * extras only when both are present, and that it reports whether it removed them.
 */
package jp.co.cyberagent.miami.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import jp.co.cyberagent.miami.GameThread;
import jp.co.cyberagent.miami.SdkRig;

@RunWith(RobolectricTestRunner.class)
public class FirebaseUtilTest {
    private static final String LINK = "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA";
    private static final String REFERRAL = "com.google.android.gms.appinvite.REFERRAL_BUNDLE";

    private SdkRig rig;

    @Before
    public void start() {
        // Both extras are present, so the first delete has something to remove; the tests check
        // only whether an extra is present.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra(LINK, new byte[] {1}).putExtra(REFERRAL, new Bundle());
        rig = new SdkRig(launch);
    }

    @After
    public void close() {
        rig.close();
    }

    @Test
    public void crashReportsCarryUserKeysAndBreadcrumbs() throws Exception {
        // ShadowLog is cleared so that only this test's lines are counted.
        ShadowLog.clear();
        GameThread.run(() -> FirebaseCrashlyticsUtil.setUserId("user-7"));
        GameThread.run(() -> FirebaseCrashlyticsUtil.leaveBreadcrumb("opened shop",
                new String[] {"screen", "tab"}, new String[] {"shop", "gems"}));
        // One key with no value: the test expects "lost" to be missing from the report while the
        // breadcrumb name "mismatched" still appears in logs.
        GameThread.run(() -> FirebaseCrashlyticsUtil.leaveBreadcrumb("mismatched", new String[] {"lost"}, new String[0]));
        GameThread.run(() -> FirebaseCrashlyticsUtil.logException("Login", "Timeout"));

        List<ShadowLog.LogItem> report = ShadowLog.getLogsForTag("FirebaseCrashlytics").stream()
                .filter(item -> item.type == Log.ERROR).collect(Collectors.toList());
        // Only logException gives an error-level line; user id and breadcrumbs show up inside it.
        assertEquals(1, report.size());
        String text = report.get(0).msg;
        assertTrue(text, text.startsWith("non-fatal: java.lang.Exception: Login.Timeout user=user-7"));
        assertTrue(text, text.contains("screen=shop, tab=gems, error_type=Login, error_reason=Timeout"));
        assertFalse(text, text.contains("lost"));
        assertTrue(text, text.contains("logs=[opened shop, mismatched, Error: Login]"));
        // The top frame of the reported throwable carries "FirebaseCrashlyticsUtil::logException"
        // as its class and the error type as its method.
        StackTraceElement frame = report.get(0).throwable.getStackTrace()[0];
        assertEquals("FirebaseCrashlyticsUtil::logException", frame.getClassName());
        assertEquals("Login", frame.getMethodName());
    }

    @Test
    public void deleteDynamicLinksDataRemovesBothExtrasOnce() throws Exception {
        assertTrue(GameThread.call(FirebaseUtil::deleteDynamicLinksData));
        Intent intent = rig.activity.getIntent();
        assertFalse(intent.hasExtra(LINK));
        assertFalse(intent.hasExtra(REFERRAL));
        // With both extras gone, a second call returns false.
        assertFalse(GameThread.call(FirebaseUtil::deleteDynamicLinksData));

        intent.putExtra(LINK, new byte[] {2}); // only one of the two: left alone
        // One extra on its own is not removed, and the call returns false.
        assertFalse(GameThread.call(FirebaseUtil::deleteDynamicLinksData));
        assertTrue(intent.hasExtra(LINK));
    }
}

/*
 * Writes staging credential files with the base SDK's ParrotFiles, then reads and deletes them
 * through LegacyBaseHelper on the game thread. It checks that the production flag selects a
 * different, unwritten set of files and that missing files read as empty strings. It also checks
 * that the device id falls back to the external copy once the internal file is removed, and that
 * deleting the device id removes that external copy too.
 */
package jp.co.cyberagent.miami.legacy_base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.base.ParrotFiles;
import jp.co.cyberagent.miami.GameThread;
import jp.co.cyberagent.miami.SdkRig;

@RunWith(RobolectricTestRunner.class)
public class LegacyBaseHelperTest {
    private SdkRig rig;
    private Context context;

    @Before
    public void start() {
        rig = new SdkRig();
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a device
    }

    @After
    public void close() {
        rig.close();
    }

    @Test
    public void readsAndDeletesTheFilesTheBaseSdkWrote() throws Exception {
        ParrotFiles.save(context, "app1", Base.Environment.STAGING, "user-token-1", "device-9", "device-token-9");

        // Each read runs through GameThread.call and returns its value here; false selects the
        // staging files that ParrotFiles just wrote.
        assertEquals("user-token-1", GameThread.call(() -> LegacyBaseHelper.readUserToken("app1", false)));
        assertEquals("device-9", GameThread.call(() -> LegacyBaseHelper.readDeviceId(false)));
        assertEquals("device-token-9", GameThread.call(() -> LegacyBaseHelper.readDeviceToken(false)));
        // production files were never written
        assertEquals("", GameThread.call(() -> LegacyBaseHelper.readUserToken("app1", true)));
        assertEquals("", GameThread.call(() -> LegacyBaseHelper.readDeviceId(true)));

        GameThread.run(() -> LegacyBaseHelper.deleteUserToken("app1", false));
        // Deleting the staging user token removes the internal file stg_app1_ut, and the read
        // after it gives an empty string rather than an error.
        assertFalse(context.getFileStreamPath("stg_app1_ut").exists());
        assertEquals("", GameThread.call(() -> LegacyBaseHelper.readUserToken("app1", false)));

        // the device file is also kept on external storage and read from there once the internal copy is gone
        File external = new File(context.getExternalFilesDir(null), ".parrot/stg_di");
        assertTrue(context.getFileStreamPath("stg_di").delete());
        assertEquals("device-9", GameThread.call(() -> LegacyBaseHelper.readDeviceId(false)));
        GameThread.run(() -> LegacyBaseHelper.deleteDeviceId(false));
        // After deleteDeviceId the external device file is gone, and the device token, which read
        // as device-token-9 earlier, now reads empty.
        assertFalse(external.exists());
        assertEquals("", GameThread.call(() -> LegacyBaseHelper.readDeviceToken(false)));
    }
}

/*
 * Checks that deleteOldParrotUserToken sets aside the old token file of the given app id by
 * renaming it with a ".del" suffix. With false it acts on the external keychain file, and with
 * true on the internal app_root staging file. Files of other app ids are left as they are. It
 * returns false once there is nothing left to set aside.
 */
package jp.co.cyberagent.miami.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import jp.co.cyberagent.miami.MainActivity;
import jp.co.cyberagent.miami.SdkRig;

@RunWith(RobolectricTestRunner.class)
public class ParrotUtilTest {

    private SdkRig rig;

    @Before
    public void setUp() {
        rig = new SdkRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void oldTokenFilesAreSetAside() throws IOException {
        MainActivity activity = rig.activity;
        File external = new File(Environment.getExternalStorageDirectory(), "Android/data/AmebaNativeCore/keychain");
        File internal = new File(activity.getFilesDir(), "app_root/keychain");
        // mkdirs returns true only when it creates the directory, so this also asserts that the
        // directories were not there before the test.
        assertTrue(external.mkdirs() && internal.mkdirs());
        File product = new File(external, "user_tokenAPP1.dat");
        File staging = new File(internal, "user_tokenAPP1staging.dat");
        File otherApp = new File(external, "user_tokenAPP2.dat");
        assertTrue(product.createNewFile() && staging.createNewFile() && otherApp.createNewFile());

        // false selects external/user_tokenAPP1.dat, which becomes user_tokenAPP1.dat.del; the
        // staging file and APP2's file are left untouched.
        assertTrue(ParrotUtil.deleteOldParrotUserToken("APP1", false));
        assertTrue(new File(external, "user_tokenAPP1.dat.del").exists());
        assertTrue(staging.exists() && otherApp.exists());

        // true selects internal/user_tokenAPP1staging.dat.
        assertTrue(ParrotUtil.deleteOldParrotUserToken("APP1", true));
        assertTrue(new File(internal, "user_tokenAPP1staging.dat.del").exists());
        assertTrue(otherApp.exists());

        // The staging file has already been renamed, so a second call with true finds nothing and
        // returns false.
        assertFalse(ParrotUtil.deleteOldParrotUserToken("APP1", true));
    }
}

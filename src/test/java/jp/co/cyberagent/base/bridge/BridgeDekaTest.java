/*
 * Checks that after a DEKA login, starting Bridge makes the update_application log sent to
 * BridgeRig.MINE_APP carry id_space ["np", "as"] and the logged-in user as as_user_id. The login
 * must finish before rig.start, which is why the test waits on it first. tearDown clears the
 * device account and destroys DekaAuthentication so later tests start logged out.
 */
package jp.co.cyberagent.base.bridge;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.dto.Result;
import com.solvoria.android.sdk.common.exception.SolvoriaException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import jp.co.cyberagent.deka_sdk.deka_sdk_ffi.DekaAuthentication;
import jp.co.cyberagent.deka_sdk.deka_sdk_ffi.DekaLoginCallback;
import jp.co.cyberagent.deka_sdk.deka_sdk_ffi.DekaNativeInitCallback;
import jp.co.cyberagent.miami.GameThread;

/** Bridge.init plugs in DekaGraph, so the logs sent to Mine carry the DEKA user who logged in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = BridgeRig.ShadowCallback.class)
public class BridgeDekaTest {

    private BridgeRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new BridgeRig();
    }

    @After
    public void tearDown() {
        rig.close();
        Solvoria.setDeviceAccount(null);
        DekaAuthentication.destroy();
    }

    @Test
    public void logsCarryTheLoggedInDekaUser() {
        // A one-element array lets the anonymous callback set the flag.
        final boolean[] loggedIn = {false};
        Solvoria.setDeviceAccount("deka-user-7");
        DekaAuthentication.init(rig.activity.get(), new DekaNativeInitCallback(1));
        DekaAuthentication.login(new DekaLoginCallback() {
            @Override
            public void onSuccess(Result result) {
                loggedIn[0] = true;
            }

            @Override
            public void onFailure(SolvoriaException exception) {
            }
        });
        // Polls the main looper until onSuccess has run.
        GameThread.await(() -> loggedIn[0]);

        rig.start();

        Map<String, Object> log = null;
        for (Map<String, Object> sent : rig.mine.logs(BridgeRig.MINE_APP)) {
            // Keeps the last update_application log seen, overwriting earlier ones.
            log = "update_application".equals(sent.get("action_type")) ? sent : log;
        }
        assertEquals(List.of("np", "as"), log.get("id_space"));
        assertEquals("deka-user-7", ((Map<?, ?>) log.get("user")).get("as_user_id"));
    }
}

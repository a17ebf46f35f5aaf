/*
 * Runs Mine's action-log queue end to end. Logs are written to the table that ActionLogDao reads,
 * sent to MineLogServer, and then deleted or kept depending on the status the server answers.
 * setUp points the SDK at the local server through the base.server system property, and tearDown
 * destroys Base, clears the property and stops the server, so each run starts with a fresh SDK.
 * The single test is one sequence of dependent steps: the log kept after the 500 is why three logs
 * have arrived by the next success.
 */
package jp.co.cyberagent.base;

import static jp.co.cyberagent.miami.GameThread.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.AsyncException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import replacement.MineLogServer;

/**
 * The Mine log queue in Cabase.db against the replacement Mine server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MineLogQueueTest {

    private MineLogServer server;

    /**
     * A Callback that keeps the last value and error; done marks that onResult ran, and the test
     * polls it with await.
     */
    private static class Result<T, E> implements Callback<T, E> {
        T value;
        E error;
        boolean done;

        @Override
        public void onResult(T value, E error) {
            this.value = value;
            this.error = error;
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new MineLogServer();
        // Base is created only inside the test, after this property already names the local
        // server.
        System.setProperty("base.server", server.url());
    }

    @After
    public void tearDown() {
        Base.destroy();
        System.clearProperty("base.server");
        server.stop();
    }

    @Test
    public void logIsStoredSentAndDeletedAfter200AndKeptWhenTheServerFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // granted at install, as the manifest asks for it
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ActionLogDao table = new ActionLogDao(app);
        Result<Void, AsyncException> init = new Result<>();
        Base.with(app).plugin(Mine.create("mine1")).setEnvironment(Base.Environment.STAGING).create(init);
        // Polls until the SDK's creation callback has fired; a non-null error there means setup
        // failed.
        await(() -> init.done);
        assertNull(init.error);

        // A first start queues update_application: it is stored, sent, then deleted after the 200.
        await(() -> !server.logs("mine1").isEmpty() && table.selectAll().isEmpty());
        assertEquals("update_application", server.logs("mine1").get(0).get("action_type"));

        // From here the server answers 500, so the next batch fails and its log must stay in the
        // table.
        server.failWith(500);
        Result<Boolean, ApiException> failed = new Result<>();
        Mine.to().addActionLog().actionType("view").version("1")
                .pageCategories(new ArrayList<>(Arrays.asList("a b", "c, \"d\"")))
                .build().request().done(failed);
        await(() -> failed.done);
        assertEquals(500, failed.error.getStatus());
        List<?> kept = table.selectAll();
        // Exactly one row is kept: the view log whose send failed.
        assertEquals(1, kept.size());

        // The kept log goes out with the next request once the server is back, categories intact.
        server.failWith(0);
        Result<Boolean, ApiException> sent = new Result<>();
        Mine.to().addActionLog().actionType("tap").version("1").build().request().done(sent);
        await(() -> sent.done);
        assertTrue(sent.value);
        assertTrue(table.selectAll().isEmpty());
        List<Map<String, Object>> logs = server.logs("mine1");
        // Three logs in order: update_application, the resent view log, then tap, which is why
        // view is read at index 1 and tap at index 2.
        assertEquals(3, logs.size());
        Map<?, ?> view = logs.get(1);
        assertEquals("view/1", view.get("schema"));
        assertEquals(Arrays.asList("a b", "c, \"d\""), ((Map<?, ?>) view.get("page")).get("categories"));
        assertEquals("tap", logs.get(2).get("action_type"));

        // A batch refused with a client error will never be taken: it is dropped, not resent.
        server.failWith(400);
        Result<Boolean, ApiException> refused = new Result<>();
        Mine.to().addActionLog().actionType("bad").version("1").build().request().done(refused);
        // An empty table once the callback has fired shows the refused log was deleted rather than
        // kept for another try.
        await(() -> refused.done && table.selectAll().isEmpty());

        // A system log keeps its uuid through the queue.
        server.failWith(0);
        Result<Boolean, ApiException> sys = new Result<>();
        Mine.to().addSysLog().actionType("boot").build().request().done(sys);
        await(() -> sys.done);
        // System logs go to their own Mine id, separate from mine1.
        assertNotNull(server.logs("YOUR_STAGING_SYSLOG_MINE_ID").get(0).get("uuid"));

        // Base.destroy stops the network receiver; stopping again finds nothing to unregister.
        Base.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        IpUtil.stop();
    }
}

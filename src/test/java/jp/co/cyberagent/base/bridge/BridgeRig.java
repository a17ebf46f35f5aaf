/*
 * Lets tests drive the Bridge the way the game does. The constructor starts one loopback HTTP
 * server that carries both the Parrot and Mine handlers, points base.server at it and builds the
 * activity through SdkRig. Each Bridge entry gets a fresh id from call or answered, and
 * ShadowCallback stores what the native side would receive in a shared map that callers poll and
 * drain. start, startWithUser and newDevice run after construction. close runs last, so that
 * Mine's stop logs have arrived before Base is destroyed and the server stops.
 */
package jp.co.cyberagent.base.bridge;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingStandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.miami.GameThread;
import jp.co.cyberagent.miami.MainActivity;
import jp.co.cyberagent.miami.SdkRig;
import replacement.MineLogServer;
import replacement.ParrotServer;

/**
 * Plays the game's part for the Bridge tests: the local Parrot and Mine servers on one port
 * (base.server points the clients at them), MainActivity, and the native Callback.onResult
 * recorded by a shadow. Each test class lists ShadowCallback in its @Config.
 */
public final class BridgeRig {
    public static final String PARROT_APP = "parrot-app";
    public static final String MINE_APP = "mine-app";
    /**
     * Equals an answer that carried neither a result nor an error, for use with assertArrayEquals.
     */
    public static final String[] NONE = {null, null};

    /** id -> {result, error} as the native side received them. */
    private static final Map<Integer, String[]> RESULTS = new ConcurrentHashMap<>();
    /**
     * Static and atomic, so ids stay unique across every call and answered in the run and an
     * answer never lands under a key another call is waiting on.
     */
    private static final AtomicInteger IDS = new AtomicInteger();

    @Implements(Callback.class)
    public static class ShadowCallback {
        @Implementation
        protected void onResult(int id, String result, String error) {
            // The map is concurrent so the thread that answers and the thread waiting in call can
            // share it; a second answer for the same id would replace the first.
            RESULTS.put(id, new String[]{result, error});
        }
    }

    public final HttpServer http;
    public final ParrotServer parrot;
    public final MineLogServer mine;
    public final ActivityController<MainActivity> activity;
    private final SdkRig host;
    /**
     * Counts the start calls on this rig; close adds it to the stop logs already seen, because
     * every started Mine logs one stop.
     */
    private int mStarts;

    public BridgeRig() throws IOException {
        // Port 0 lets the OS pick a free port on the loopback address; both servers attach their
        // handlers to this one server before it starts.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        parrot = new ParrotServer(http);
        mine = new MineLogServer(http);
        http.start();
        // Cleared again in close, so a later test never reaches a server that has stopped.
        System.setProperty("base.server", parrot.url());
        // Reset here and again in close, so billing state never carries from one test into
        // another.
        BillingStandIn.reset();
        host = new SdkRig();
        activity = host.controller;
    }

    public void close() {
        // Each Mine started on this Application logs the stop (its lifecycle callbacks stay
        // registered after Base.destroy): let those logs go out before Base goes
        int stops = logged(MINE_APP, "stop_application") + mStarts;
        host.close();
        GameThread.await(() -> logged(MINE_APP, "stop_application") >= stops);
        // newDevice or the test itself may already have destroyed Base, so teardown only clears it
        // when it is still set up.
        if (Base.isSetup()) {
            Bridge.clearPurchaseActivity();
            Base.destroy();
        }
        // Runs any main-thread work that the teardown queued while the server is still up.
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("base.server");
        http.stop(0);
        BillingStandIn.reset();
    }

    /** Calls a Bridge entry as the game does, with a new id, and waits for {result, error}. */
    public static String[] call(BiConsumer<Integer, Callback> entry) {
        int id = IDS.incrementAndGet();
        entry.accept(id, new Callback());
        // Blocks until the shadow has stored an answer under this id.
        GameThread.await(() -> RESULTS.containsKey(id));
        // The answer is removed as it is read, so the map only holds answers that nobody has
        // collected yet.
        return RESULTS.remove(id);
    }

    /** An answer that has already come, without running the main looper. */
    public static String[] answered(BiConsumer<Integer, Callback> entry) {
        int id = IDS.incrementAndGet();
        entry.accept(id, new Callback());
        // Returns null when the entry answers later, because nothing here waits or runs the
        // looper.
        return RESULTS.remove(id);
    }

    /** setContext + init as the game starts the SDK on a fresh install (env 1: staging). */
    public void start() {
        // Holds this start's ordinal, so the wait below needs one update_application log per start
        // so far; the second start waits for 2.
        int starts = ++mStarts;
        Bridge.setContext(activity.get());
        // Index 1 is the error, and init must report none.
        assertNull(call((id, cb) -> Bridge.init(id, PARROT_APP, MINE_APP, 1, cb))[1]);
        // a first start logs the app version; let it reach Mine
        GameThread.await(() -> logged(MINE_APP, "update_application") >= starts);
    }

    /**
     * How many action logs of that type Mine received for the mine id. Mine may send a stored log
     * twice when two of its requests overlap, so logs count once per uuid.
     */
    public int logged(String mineId, String actionType) {
        // Worked example: a log with uuid u1 sent twice plus one log with u2 count as 2; logs
        // without a uuid all fold into one null entry.
        Set<Object> uuids = new HashSet<>();
        for (Map<String, Object> log : mine.logs(mineId)) {
            if (actionType.equals(log.get("action_type"))) {
                uuids.add(log.get("uuid"));
            }
        }
        return uuids.size();
    }

    /** start, registerDevice and createUserToken; gives the user's uid on the server. */
    public String startWithUser() {
        start();
        assertNull(call(Bridge::registerDevice)[1]);
        // The result JSON carries the user's token, and parrot maps that token back to the uid on
        // the server.
        return parrot.userOf(token(call((id, cb) -> Bridge.createUserToken(id, "frm", cb))[0]));
    }

    /** The same app on another device: a fresh install, started and registered. */
    public void newDevice() {
        // Base is torn down and the files, external files and cabase preferences are wiped so the
        // next start behaves like a fresh install; the looper is idled first so work queued by
        // destroy runs before the wipe.
        Bridge.clearPurchaseActivity();
        Base.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Context app = activity.get().getApplicationContext();
        delete(app.getFilesDir());
        delete(app.getExternalFilesDir(null));
        // commit rather than apply, so the clear is written before start reads the preferences.
        app.getSharedPreferences("cabase", Context.MODE_PRIVATE).edit().clear().commit();
        start();
        assertNull(call(Bridge::registerDevice)[1]);
    }

    private static void delete(File dir) {
        // listFiles gives null for a plain file or a missing directory, which ends the recursion;
        // a null dir, such as absent external storage, is skipped the same way.
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
                // Children are emptied first because File.delete fails on a directory that is not
                // empty; the top directory itself is kept.
                f.delete();
            }
        }
    }

    public static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    /** The token of {"user":{"token"}}. */
    public static String token(String result) {
        return json(result).getAsJsonObject("user").get("token").getAsString();
    }

    /** {code, message} of an error. */
    public static String error(String[] answer) {
        JsonObject e = json(answer[1]);
        // Worked example: {"code":400,"message":"unknown"} becomes "400 unknown".
        return e.get("code").getAsInt() + " " + e.get("message").getAsString();
    }
}

/*
 * Replacement Mine log server: stands in for the Mine log collector that MineApi posts to
 * (https://log.collector-service.example). Loopback only, in memory, started by the tests.
 * POST /tr/{mineId} with a JSON array of logs: the logs are kept per mine id and the answer is
 * 200 "{}". failWith(status) makes every later request answer that status instead (logs not kept).
 * Point the client at it with the system property base.server = url().
 */
package replacement;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MineLogServer {

    private static final String PATH = "/tr/";

    private final HttpServer mServer;
    private final boolean mOwnServer;
    private final Map<String, List<Map<String, Object>>> mLogs = new HashMap<>();
    private volatile int mFailStatus;

    /** Starts its own server on 127.0.0.1, on a free port. */
    public MineLogServer() throws IOException {
        this(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0), true);
        mServer.start();
    }

    /** Attaches to a server the caller owns and starts (so another replacement can share the port). */
    public MineLogServer(HttpServer server) {
        this(server, false);
    }

    private MineLogServer(HttpServer server, boolean ownServer) {
        mServer = server;
        mOwnServer = ownServer;
        mServer.createContext(PATH, this::handle);
    }

    /** Base URL for the base.server setting, e.g. "http://127.0.0.1:40123". */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The logs received so far for a mine id, in arrival order. */
    public synchronized List<Map<String, Object>> logs(String mineId) {
        List<Map<String, Object>> logs = mLogs.get(mineId);
        return logs == null ? new ArrayList<Map<String, Object>>() : new ArrayList<>(logs);
    }

    /** Answers every later request with this status (0: work normally again). */
    public void failWith(int status) {
        mFailStatus = status;
    }

    /** Stops the server if this object started it; an attached one is left to its owner. */
    public void stop() {
        if (mOwnServer) {
            mServer.stop(0);
        } else {
            mServer.removeContext(PATH);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String mineId = exchange.getRequestURI().getPath().substring(PATH.length());
            if (!"POST".equals(exchange.getRequestMethod()) || mineId.isEmpty() || mineId.contains("/")) {
                answer(exchange, 404, "{\"error\":\"not found\"}");
                return;
            }
            if (mFailStatus != 0) {
                answer(exchange, mFailStatus, "{}");
                return;
            }
            List<Map<String, Object>> logs;
            try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                logs = new Gson().fromJson(reader, new TypeToken<List<Map<String, Object>>>() {}.getType());
            } catch (JsonParseException e) {
                logs = null;
            }
            if (logs == null) {
                answer(exchange, 400, "{\"error\":\"body is not a JSON array\"}");
                return;
            }
            synchronized (this) {
                mLogs.computeIfAbsent(mineId, k -> new ArrayList<>()).addAll(logs);
            }
            answer(exchange, 200, "{}");
        } finally {
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

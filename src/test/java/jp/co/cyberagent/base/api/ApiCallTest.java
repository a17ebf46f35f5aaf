/*
 * Checks how ApiCall turns each HTTP outcome into an Either: a parsed value on the right, or on
 * the left an ApiException carrying a status, a code and the domain id "log.test". A JDK
 * HttpServer on a free loopback port serves fixed answers chosen by path. call runs one request
 * asynchronously and blocks on a latch until the callback arrives. The cases covered are valid
 * JSON, a raw body, an empty body, an HTML body, a 404 with JSON, and a port with nothing
 * listening.
 */
package jp.co.cyberagent.base.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.cyberagent.base.MineException;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.dto.MineFailureResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

public class ApiCallTest {

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the OS pick a free port, read back at the end of setUp.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /missing gets 404 with "{}", /ok gets 200 with "{}", /html gets 200 with markup, and
            // any other path, such as /empty, gets 200 with no body.
            int status = path.equals("/missing") ? 404 : 200;
            String body = path.equals("/ok") || path.equals("/missing") ? "{}"
                    : path.equals("/html") ? "<html>maintenance</html>" : "";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // With HttpServer, a length of -1 means no body follows, while 0 would mean a chunked
            // body, so the empty case uses -1.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Either<Void, ApiException> call(String url) throws InterruptedException {
        // The latch and AtomicReference carry the Either from OkHttp's callback thread back to the
        // test thread.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Either<Void, ApiException>> result = new AtomicReference<>();
        new ApiCall<>(new OkHttpClient().newCall(new Request.Builder().url(url).build()),
                Void.class, MineFailureResponse.class, "log.test")
                .setResponseParser(new JsonParser())
                .executeAsync((req, res, either) -> {
                    result.set(either);
                    latch.countDown();
                });
        // The 10-second bound makes a lost callback fail the test instead of hanging it.
        assertTrue("no answer", latch.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    private static void assertError(Either<Void, ApiException> result, int status, String code) {
        assertTrue(result.toString(), result.isLeft());
        assertEquals(status, result.left().getStatus());
        assertEquals(code, result.left().getCode());
        assertEquals("log.test", result.left().getDomainId());
    }

    @Test
    public void mapsEveryOutcomeToAValueOrAnApiException() throws Exception {
        assertNotNull(call(base + "/ok").right());
        // The raw body type hands back a body that can still be read.
        assertEquals("{}", new ApiCall<>(new OkHttpClient().newCall(new Request.Builder().url(base + "/ok").build()),
                ResponseBody.class, MineFailureResponse.class, "log.test").executeSync().getObject().string());
        // A 200 with no body is still an error, reported as 500 "response.body.empty".
        assertError(call(base + "/empty"), 500, "response.body.empty");
        // A non-JSON body must come back as an error, not escape on OkHttp's thread.
        assertError(call(base + "/html"), 500, "response.body.invalid");

        Either<Void, ApiException> missing = call(base + "/missing");
        // A 404 with a JSON body becomes a MineException that keeps the real status and counts as
        // a client error.
        assertTrue(missing.left() instanceof MineException);
        assertEquals(404, missing.left().getStatus());
        assertEquals("log.test", missing.left().getDomainId());
        assertTrue(missing.left().isClientError());

        int closedPort;
        // The socket is bound to a port and then closed by try-with-resources, so the later
        // request finds no listener there; that connection failure maps to 503 "request.failure".
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertError(call("http://127.0.0.1:" + closedPort + "/ok"), 503, "request.failure");
    }
}

/*
 * Shadows fix the consumer key, consumer secret and callback URL that the bridge reads from
 * TwitterConstants, and they record AuthorizeCallback outcomes in SdkRig.natives. Each test starts
 * a real HttpServer on the loopback interface at a free port; handle logs each request in received
 * and answers like the service would, refusing any request without the expected OAuth header.
 * Sign-in is simulated by saving an access token through TokenManager, and finish unauthorizes so
 * no token carries over. FromTwitterJni results are string arrays whose first element is a status
 * such as OK or an error kind.
 */
package com.sytalin.kumano.social.twitter;

import static jp.co.cyberagent.miami.SdkRig.natives;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sytalin.kumano.social.ServiceType;
import com.sytalin.kumano.social.TokenManager;
import com.sytalin.kumano.social.TokenType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.scribe.model.Token;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.miami.SdkRig;

/**
 * Twitter as the game drives it: sign-in state over TokenManager, signed requests and the chunked
 * video upload against a Twitter-like server on 127.0.0.1, and AuthActivity's OAuth callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TwitterTest.ShadowConstants.class, TwitterTest.ShadowAuthorizeCallback.class})
public class TwitterTest {

    // These fixed values let handle look for the consumer key in the OAuth header and let the
    // authorize test predict the URI it opens.
    @Implements(TwitterConstants.class)
    public static class ShadowConstants {
        @Implementation
        protected static String consumerKey() {
            return "game-consumer-key";
        }

        @Implementation
        protected static String consumerSecret() {
            return "game-consumer-secret";
        }

        @Implementation
        protected static String intentAuthActivityUrl() {
            return "kumano-twitter://auth";
        }
    }

    // Records authorize outcomes in order; the success form also carries the user id and screen
    // name.
    @Implements(AuthorizeCallback.class)
    public static class ShadowAuthorizeCallback {
        @Implementation
        protected static void authorizeSuccess(String accountId, long userId, String screenName) {
            natives.add("success " + userId + " " + screenName);
        }

        @Implementation
        protected static void authorizeCancelled() {
            natives.add("cancelled");
        }

        @Implementation
        protected static void authorizeFailed() {
            natives.add("failed");
        }
    }

    private SdkRig rig;
    private HttpServer server;
    private String base;
    /** What the server was sent: method, path?query, and the body's text. */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void start() throws IOException {
        rig = new SdkRig();
        // Port 0 lets the system pick a free port, which is then read back into base; backlog 0
        // uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void finish() {
        // Removes any token saved during the test before the next one starts.
        FromTwitterJni.unAuthorize();
        server.stop(0);
        rig.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so binary media keeps its byte count; for
        // example, 1234 zero bytes give a 1234-char string.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        // String.valueOf turns a missing header into "null", which then fails the OAuth checks
        // below instead of throwing.
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String path = exchange.getRequestURI().getPath();
        // getQuery returns null when there is no query, which is why the expected entries contain
        // "?null".
        received.add(exchange.getRequestMethod() + " " + path + "?" + exchange.getRequestURI().getQuery()
                + " " + multipartFields(body));
        int status = 200;
        String answer = "{}";
        // verify_credentials always gets 401, whatever its header says, which lets a test see how
        // the bridge treats a refused token.
        if (!auth.startsWith("OAuth ") || !auth.contains("oauth_consumer_key=\"game-consumer-key\"")
                || !auth.contains("oauth_token=\"access-token\"") || path.endsWith("verify_credentials.json")) {
            status = 401;
            answer = "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}";
        } else if (path.endsWith("/media/upload.json") && body.contains("INIT")) {
            answer = "{\"media_id_string\":\"710\"}";
        } else if (path.endsWith("/statuses/update.json")) {
            answer = "{\"id_str\":\"9001\"}";
        } else if (path.endsWith("home_timeline.json")) {
            answer = "[{\"id_str\":\"1\"}]";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        // The declared length is the byte count of the UTF-8 answer, so the client reads exactly
        // that body.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The names and short values of a multipart body's fields, e.g. "command=APPEND media=<7 bytes>". */
    private static String multipartFields(String body) {
        StringBuilder fields = new StringBuilder();
        // Splitting on the disposition header puts each field in its own part, starting with the
        // field name; the leading part before the first field fails the checks below and is
        // skipped.
        for (String part : body.split("Content-Disposition: form-data; name=\"")) {
            int nameEnd = part.indexOf('"');
            int valueStart = part.indexOf("\r\n\r\n");
            // A part needs a closing quote, a blank line ending its headers and a following
            // boundary; anything else, such as a url-encoded body, adds nothing, which leaves an
            // empty string.
            if (nameEnd < 0 || valueStart < 0 || !part.contains("\r\n--")) {
                continue;
            }
            // The value runs from just after the blank line to the last CRLF before a boundary;
            // for example, the command field yields APPEND.
            String value = part.substring(valueStart + 4, part.lastIndexOf("\r\n--"));
            String name = part.substring(0, nameEnd);
            // Fields are joined by single spaces, and media shows only its length, so a 1234-byte
            // upload appears as media=<1234 bytes>.
            fields.append(fields.length() == 0 ? "" : " ").append(name).append('=')
                    .append(name.equals("media") ? "<" + value.length() + " bytes>" : value);
        }
        return fields.toString();
    }

    // The first test shows that a saved access token under the Twitter service is what
    // getAuthorized reports as signed in.
    private void signInAs(String token, String secret) {
        new TokenManager(new TokenManager.Settings("kumano_prefs", "token"), rig.activity)
                .saveToken(ServiceType.TWITTER, TokenType.ACCESS_TOKEN, new Token(token, secret));
    }

    @Test
    public void authorizedStateFollowsTheStoredAccessToken() {
        // With no token the request fails locally with ERROR_AUTH and the exception class name;
        // the empty received list at the end confirms that no HTTP traffic was sent.
        assertFalse(FromTwitterJni.getAuthorized());
        assertArrayEquals(new String[] {"ERROR_AUTH", "com.sytalin.kumano.social.TokenNotAvailableException"},
                FromTwitterJni.request("GET", base + "/1.1/statuses/home_timeline.json", "count=2", "", ""));
        signInAs("access-token", "access-secret");
        assertTrue(FromTwitterJni.getAuthorized());
        FromTwitterJni.unAuthorize();
        assertFalse(FromTwitterJni.getAuthorized());
        assertTrue(received.isEmpty());
    }

    @Test
    public void signedRequestsWithAnImageAndAnExpiredToken() throws IOException {
        signInAs("access-token", "access-secret");
        // The second element is the server's response body, unchanged.
        assertArrayEquals(new String[] {"OK", "[{\"id_str\":\"1\"}]"},
                FromTwitterJni.request("GET", base + "/1.1/statuses/home_timeline.json", "count=2", "", ""));

        File image = File.createTempFile("shot", ".jpg");
        Files.write(image.toPath(), "JPEGDATA".getBytes(StandardCharsets.US_ASCII));
        // Passing an image path makes this a multipart POST; getQuery decodes the percent-encoded
        // status, so received shows "hi there", and the 8-byte file arrives as the media field.
        assertEquals("OK", FromTwitterJni.request("POST", base + "/1.1/statuses/update_with_media.json",
                "status=hi%20there", image.getPath(), "")[0]);
        // the bridge deletes the image it sent
        assertFalse(image.exists());

        // DELETE yields ERROR_CLIENT without reaching the server, since received has no DELETE
        // entry.
        assertEquals("ERROR_CLIENT", FromTwitterJni.request("DELETE", base + "/1.1/x.json", "", "", "")[0]);
        // The server's 401 comes back as ERROR_AUTH.
        assertEquals("ERROR_AUTH", FromTwitterJni.request("GET", base + "/1.1/account/verify_credentials.json", "", "", "")[0]);
        // a refused token is dropped
        assertFalse(FromTwitterJni.getAuthorized());

        // A request with no multipart fields leaves a trailing space after its path and query.
        assertEquals(List.of("GET /1.1/statuses/home_timeline.json?count=2 ",
                "POST /1.1/statuses/update_with_media.json?status=hi there media=<8 bytes>",
                "GET /1.1/account/verify_credentials.json?null "), received);
    }

    @Test
    public void videoGoesUpInInitAppendFinalizeThenTheTweet() throws IOException {
        signInAs("access-token", "access-secret");
        File video = File.createTempFile("play", ".mp4");
        // Per the expected list, these 1234 zero bytes go up in a single APPEND with segment_index
        // 0.
        Files.write(video.toPath(), new byte[1234]);

        String[] result = FromTwitterJni.sendMessageWithVideoByVideoPath(base + "/1.1/media/upload.json",
                base + "/1.1/statuses/update.json", "new record!", video.getPath());

        assertArrayEquals(new String[] {"OK", "{\"id_str\":\"9001\"}"}, result);
        // The media_id returned by INIT (710) is carried into APPEND, FINALIZE and the tweet's
        // media_ids.
        assertEquals(List.of(
                "POST /1.1/media/upload.json?null command=INIT total_bytes=1234 media_type=video/mp4",
                "POST /1.1/media/upload.json?null command=APPEND media_id=710 segment_index=0 media=<1234 bytes>",
                "POST /1.1/media/upload.json?null command=FINALIZE media_id=710",
                "POST /1.1/statuses/update.json?status=new record!&media_ids=710 "), received);

        // the tweet's server can't be reached: the game gets a server error, not an exception
        assertEquals("ERROR_SERVER", FromTwitterJni.sendMessageWithVideoByVideoPath(base + "/1.1/media/upload.json",
                "http://127.0.0.1:1/1.1/statuses/update.json", "new record!", video.getPath())[0]);
    }

    @Test
    public void authorizeOpensAuthActivityWhichAnswersItsCallbacks() {
        // authorize starts an activity whose data is the shadowed callback URL with
        // action=twitter_authorize added.
        FromTwitterJni.authorize();
        Intent opened = shadowOf(rig.activity).getNextStartedActivity();
        assertEquals(Uri.parse("kumano-twitter://auth?action=twitter_authorize"), opened.getData());
        // Resolving the intent through the package manager checks that the manifest routes this
        // URI to AuthActivity.
        assertEquals(AuthActivity.class.getName(),
                rig.activity.getPackageManager().resolveActivity(opened, 0).activityInfo.name);

        // the browser comes back with a token that is not the one this app asked for
        TokenManager tokens = new TokenManager(new TokenManager.Settings("kumano_prefs", "token"), rig.activity);
        // The saved request token is the one the app asked for; the callback carries the
        // oauth_token "other" instead, and AuthActivity finishes and reports failed.
        tokens.saveToken(ServiceType.TWITTER, TokenType.REQUEST_TOKEN, new Token("request-token", "request-secret"));
        AuthActivity forged = Robolectric.buildActivity(AuthActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("kumano-twitter://auth?action=twitter_oauth_callback&oauth_token=other&oauth_verifier=v")))
                .setup().get();
        assertTrue(forged.isFinishing());

        // the user denies access: stored tokens are dropped
        signInAs("access-token", "access-secret");
        // A denied parameter in place of oauth_token reports cancelled and drops the access token
        // saved just before.
        AuthActivity denied = Robolectric.buildActivity(AuthActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("kumano-twitter://auth?action=twitter_oauth_callback&denied=request-token")))
                .setup().get();
        assertTrue(denied.isFinishing());
        assertFalse(FromTwitterJni.getAuthorized());

        // Outcomes are recorded in the order they happened: the mismatched token comes first, then
        // the denial.
        assertEquals(List.of("failed", "cancelled"), natives);
    }
}

/*
 * Replacement for the Parrot account and billing server (its real hosts are not reachable here).
 * Written from the client's requests. Answers on 127.0.0.1 only,
 * keeps its state in memory, and checks each signed request's HMAC-SHA256 signature (key: the
 * device's id + secret token, message: the raw body). Errors are {"code","detail"} with an HTTP
 * status; every success has a non-empty JSON body.
 */
package replacement;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ParrotServer implements HttpHandler {

    /** The lifetime of a user token and of a hand-over token. */
    private static final long TOKEN_LIFETIME_MS = 24L * 60 * 60 * 1000;

    private final HttpServer mServer;
    private final boolean mOwnServer;
    private final SecureRandom mRandom = new SecureRandom();

    private final Map<String, Device> mDevices = new HashMap<>();
    private final Map<String, UserToken> mTokens = new HashMap<>();
    private final Map<String, HandOver> mHandOvers = new HashMap<>();
    /** "ameba:<id>", "google:<id>", "googlePlay:<authCode>" to uid. */
    private final Map<String, String> mLinks = new HashMap<>();
    private final Map<String, String[]> mAccounts = new HashMap<>();
    private final Map<String, ConnectKey> mConnectKeys = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> mProducts = new HashMap<>();
    private final Map<String, String[]> mTransactions = new HashMap<>();
    private final Map<String, String> mCharges = new LinkedHashMap<>();
    private final List<String> mMethods = new ArrayList<>();
    private PublicKey mPlayKey;
    private int mUsers;

    private static final class Device {
        String id;
        String secret;
        String appId;
        String model;
        String os;
    }

    private static final class UserToken {
        String uid;
        String deviceId;
        String appId;
        long expiresAt;
    }

    private static final class HandOver {
        String uid;
        long expiresAt;
    }

    private static final class ConnectKey {
        String uid;
        String deviceId;
    }

    /** An error answer. */
    private static final class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String detail) {
            super(detail);
            this.status = status;
            this.code = code;
        }
    }

    /** Starts its own server on 127.0.0.1, on a free port. */
    public ParrotServer() throws IOException {
        this(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0), true);
        mServer.start();
    }

    /** Serves /api/v1/register and /api/v1/device on the given server (the caller starts it). */
    public ParrotServer(HttpServer server) {
        this(server, false);
    }

    private ParrotServer(HttpServer server, boolean ownServer) {
        mServer = server;
        mOwnServer = ownServer;
        server.createContext("/api/v1/register", this);
        server.createContext("/api/v1/device", this);
    }

    /** Base URL for the base.server setting, e.g. "http://127.0.0.1:40123". */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Stops the server if this object started it; an attached one is left to its owner. */
    public void stop() {
        if (mOwnServer) {
            mServer.stop(0);
        } else {
            mServer.removeContext("/api/v1/register");
            mServer.removeContext("/api/v1/device");
        }
    }

    /** Puts a product in the application's catalogue (play.products.list). */
    public synchronized void addProduct(String appId, String productId, int paidAmount, int earnedAmount,
                                        int additionalAmount, int priceJPY) {
        JsonObject p = new JsonObject();
        p.addProperty("paidAmount", paidAmount);
        p.addProperty("earnedAmount", earnedAmount);
        p.addProperty("additionalAmount", additionalAmount);
        p.addProperty("priceJPY", priceJPY);
        mProducts.computeIfAbsent(appId, k -> new LinkedHashMap<>()).put(productId, p);
    }

    /** The app's Play licence key (Base64 X.509): receipts must then carry a valid signature. */
    public synchronized void setPlayPublicKey(String base64) throws GeneralSecurityException {
        mPlayKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    /** Makes a user token expired, as if its lifetime had passed. */
    public synchronized void expireUserToken(String token) {
        UserToken t = mTokens.get(token);
        if (t != null) {
            t.expiresAt = 0;
        }
    }

    /** The uid a user token belongs to, or null. */
    public synchronized String userOf(String token) {
        UserToken t = mTokens.get(token);
        return t == null ? null : t.uid;
    }

    /** Purchase token to uid of every charge, in order. */
    public synchronized Map<String, String> charges() {
        return new LinkedHashMap<>(mCharges);
    }

    /** The methods called so far, in order. */
    public synchronized List<String> methods() {
        return new ArrayList<>(mMethods);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        int status = 200;
        JsonObject answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new Failure(405, "api.method.invalid", "POST only");
            }
            answer = answer(exchange, body);
        } catch (Failure f) {
            status = f.status;
            answer = new JsonObject();
            answer.addProperty("code", f.code);
            answer.addProperty("detail", f.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = new JsonObject();
            answer.addProperty("code", "api.request.invalid");
            answer.addProperty("detail", String.valueOf(e));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JsonObject answer(HttpExchange exchange, byte[] raw) throws Failure {
        JsonObject body = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        String method = str(body, "method");
        JsonObject data = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
        String appId = exchange.getRequestHeaders().getFirst("x-parrot-application-id");
        if (appId == null || appId.isEmpty()) {
            throw new Failure(400, "api.application.empty", "x-parrot-application-id missing");
        }
        mMethods.add(method);
        boolean register = exchange.getRequestURI().getPath().endsWith("/register");
        if (register != "device.register".equals(method)) {
            throw new Failure(404, "api.method.notFound", method + " at " + exchange.getRequestURI().getPath());
        }
        if (register) {
            return deviceRegister(appId, data);
        }
        Device device = checkSignature(exchange, raw);
        switch (method) {
            case "device.update": {
                user(data, device, appId);
                JsonObject d = obj(data, "device");
                device.model = str(obj(d, "model"), "name");
                device.os = str(obj(d, "os"), "name") + " " + str(obj(d, "os"), "version");
                return new JsonObject();
            }
            case "application.create":
                return userAnswer(issueToken("u" + (++mUsers), device, appId));
            case "application.check":
                user(data, device, appId);
                return new JsonObject();
            case "application.reset": {
                String token = str(obj(data, "user"), "token");
                UserToken t = mTokens.remove(token);
                if (t == null || !t.deviceId.equals(device.id) || !t.appId.equals(appId)) {
                    throw new Failure(401, "api.token.invalid", "unknown user token");
                }
                return userAnswer(issueToken(t.uid, device, appId));
            }
            case "migration.create": {
                UserToken t = user(data, device, appId);
                JsonObject m = new JsonObject();
                m.addProperty("token", newHandOver(t.uid));
                JsonObject a = new JsonObject();
                a.add("migration", m);
                return a;
            }
            case "migration.setting":
                return userAnswer(issueToken(redeem(str(obj(data, "migration"), "token"), null), device, appId));
            case "migration.user.create": {
                UserToken t = user(data, device, appId);
                JsonObject u = new JsonObject();
                u.addProperty("uid", t.uid);
                JsonObject a = new JsonObject();
                a.add("user", u);
                return a;
            }
            case "migration.user.setting":
                return userAnswer(issueToken(redeem(str(obj(data, "migration"), "token"), str(obj(data, "user"), "uid")), device, appId));
            case "migration.ameba.create":
            case "migration.google.create":
            case "migration.googlePlay.create": {
                UserToken t = user(data, device, appId);
                String key = linkKey(method, obj(data, "migration"));
                String owner = mLinks.get(key);
                if (owner != null && !owner.equals(t.uid) && !bool(obj(data, "migration"), "overwrite")) {
                    throw new Failure(409, "migration.alreadyExists", "linked to another user");
                }
                mLinks.put(key, t.uid);
                return new JsonObject();
            }
            case "migration.ameba.setting":
            case "migration.google.setting":
            case "migration.googlePlay.setting": {
                String uid = mLinks.get(linkKey(method, obj(data, "migration")));
                if (uid == null) {
                    throw new Failure(404, "migration.notFound", "no user linked");
                }
                return userAnswer(issueToken(uid, device, appId));
            }
            case "migration.googlePlay.get": {
                UserToken t = user(data, device, appId);
                if (!t.uid.equals(mLinks.get(linkKey(method, obj(data, "migration"))))) {
                    throw new Failure(404, "migration.notFound", "not linked to this user");
                }
                return new JsonObject();
            }
            case "migration.googlePlay.remove": {
                UserToken t = user(data, device, appId);
                String key = linkKey(method, obj(data, "migration"));
                String owner = mLinks.get(key);
                if (t.uid.equals(owner) || (owner != null && bool(obj(data, "migration"), "forceRemove"))) {
                    mLinks.remove(key);
                    return new JsonObject();
                }
                throw new Failure(404, "migration.notFound", "not linked to this user");
            }
            case "migration.account.create": {
                UserToken t = user(data, device, appId);
                JsonObject m = obj(data, "migration");
                String[] account = mAccounts.get(str(m, "id"));
                if (account != null && !account[0].equals(t.uid)) {
                    throw new Failure(409, "migration.alreadyExists", "account id in use");
                }
                mAccounts.put(str(m, "id"), new String[]{t.uid, hash(str(m, "pass"))});
                return new JsonObject();
            }
            case "migration.account.setting":
                return userAnswer(issueToken(account(str(obj(data, "migration"), "id"), str(obj(data, "migration"), "pass")), device, appId));
            case "device.connect.create": {
                UserToken t = user(data, device, appId);
                JsonObject m = obj(data, "migration");
                String[] account = mAccounts.get("connect:" + str(m, "id"));
                if (account != null && !account[0].equals(t.uid)) {
                    throw new Failure(409, "migration.alreadyExists", "connect id in use");
                }
                mAccounts.put("connect:" + str(m, "id"), new String[]{t.uid, hash(str(m, "pass"))});
                return keyAnswer(null, newConnectKey(t.uid, device));
            }
            case "device.connect.add":
                return keyAnswer(null, newConnectKey(user(data, device, appId).uid, device));
            case "device.connect.check": {
                UserToken t = user(data, device, appId);
                String key = data.has("migration") ? str(obj(data, "migration"), "key") : null;
                boolean found = false;
                for (Map.Entry<String, ConnectKey> e : mConnectKeys.entrySet()) {
                    found |= e.getValue().uid.equals(t.uid) && (key == null || e.getKey().equals(key));
                }
                if (!found) {
                    throw new Failure(404, "migration.notFound", "no device-connect key");
                }
                return new JsonObject();
            }
            case "device.connect.setting": {
                JsonObject m = obj(data, "migration");
                String uid = account("connect:" + str(m, "id"), str(m, "pass"));
                return keyAnswer(issueToken(uid, device, appId), newConnectKey(uid, device));
            }
            case "device.connect.remove": {
                UserToken t = user(data, device, appId);
                String key = str(obj(data, "migration"), "key");
                ConnectKey k = mConnectKeys.get(key);
                if (k == null || !k.uid.equals(t.uid)) {
                    throw new Failure(404, "migration.notFound", "no such device-connect key");
                }
                mConnectKeys.remove(key);
                return new JsonObject();
            }
            case "device.connect.switch": {
                ConnectKey k = mConnectKeys.get(str(obj(data, "migration"), "key"));
                if (k == null) {
                    throw new Failure(404, "migration.notFound", "no such device-connect key");
                }
                if (!k.deviceId.equals(device.id)) {
                    throw new Failure(409, "migration.deviceDiffer", "key bound to another device");
                }
                return userAnswer(issueToken(k.uid, device, appId));
            }
            case "play.products.list": {
                user(data, device, appId);
                JsonObject list = new JsonObject();
                for (Map.Entry<String, JsonObject> e : mProducts.getOrDefault(appId, new HashMap<>()).entrySet()) {
                    list.add(e.getKey(), e.getValue());
                }
                return list;
            }
            case "purchase.googlePlay.register": {
                UserToken t = user(data, device, appId);
                String productId = str(obj(data, "purchase"), "productId");
                if (!mProducts.getOrDefault(appId, new HashMap<>()).containsKey(productId)) {
                    throw new Failure(400, "purchase.product.notFound", productId);
                }
                String tid = "t" + randomHex(8);
                mTransactions.put(tid, new String[]{t.uid, productId});
                JsonObject a = new JsonObject();
                a.addProperty("tid", tid);
                return a;
            }
            case "purchase.googlePlay.charge":
                return charge(user(data, device, appId), obj(data, "purchase"));
            default:
                throw new Failure(404, "api.method.notFound", method);
        }
    }

    private JsonObject deviceRegister(String appId, JsonObject data) {
        Device d = new Device();
        d.id = "d" + randomHex(8);
        d.secret = randomHex(16);
        d.appId = appId;
        JsonObject info = obj(data, "device");
        d.model = str(obj(info, "model"), "name");
        d.os = str(obj(info, "os"), "name") + " " + str(obj(info, "os"), "version");
        mDevices.put(d.id, d);
        JsonObject device = new JsonObject();
        device.addProperty("id", d.id);
        device.addProperty("token", d.secret);
        JsonObject a = new JsonObject();
        a.add("device", device);
        return a;
    }

    private Device checkSignature(HttpExchange exchange, byte[] raw) throws Failure {
        Device device = mDevices.get(exchange.getRequestHeaders().getFirst("x-parrot-device-id"));
        if (device == null) {
            throw new Failure(401, "api.device.invalid", "unknown device");
        }
        String signature = exchange.getRequestHeaders().getFirst("x-parrot-signature");
        String expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((device.id + device.secret).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            expected = hex(mac.doFinal(raw));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        if (signature == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                signature.toLowerCase().getBytes(StandardCharsets.UTF_8))) {
            throw new Failure(401, "api.signature.invalid", "signature mismatch");
        }
        return device;
    }

    /** The caller's user token: 401 when unknown or another device's, 408 when expired. */
    private UserToken user(JsonObject data, Device device, String appId) throws Failure {
        UserToken t = mTokens.get(str(obj(data, "user"), "token"));
        if (t == null || !t.deviceId.equals(device.id) || !t.appId.equals(appId)) {
            throw new Failure(401, "api.token.invalid", "unknown user token");
        }
        if (t.expiresAt < System.currentTimeMillis()) {
            throw new Failure(408, "api.expired", "user token expired");
        }
        return t;
    }

    private String issueToken(String uid, Device device, String appId) {
        UserToken t = new UserToken();
        t.uid = uid;
        t.deviceId = device.id;
        t.appId = appId;
        t.expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        String token = randomHex(16);
        mTokens.put(token, t);
        return token;
    }

    private String newHandOver(String uid) {
        HandOver h = new HandOver();
        h.uid = uid;
        h.expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        String token = randomHex(5).toUpperCase();
        mHandOvers.put(token, h);
        return token;
    }

    /** Uses up a hand-over token (of user uid, when uid is given) and gives its user. */
    private String redeem(String token, String uid) throws Failure {
        HandOver h = token == null ? null : mHandOvers.get(token);
        if (h == null || h.expiresAt < System.currentTimeMillis() || (uid != null && !uid.equals(h.uid))) {
            throw new Failure(404, "migration.notFound", "no such hand-over token");
        }
        mHandOvers.remove(token);
        return h.uid;
    }

    private String account(String id, String pass) throws Failure {
        String[] account = mAccounts.get(id);
        if (account == null || !account[1].equals(hash(pass))) {
            throw new Failure(404, "migration.notFound", "wrong id or password");
        }
        return account[0];
    }

    private String newConnectKey(String uid, Device device) {
        ConnectKey k = new ConnectKey();
        k.uid = uid;
        k.deviceId = device.id;
        String key = randomHex(16);
        mConnectKeys.put(key, k);
        return key;
    }

    private static String linkKey(String method, JsonObject migration) {
        String kind = method.split("\\.")[1];
        String id = "googlePlay".equals(kind) ? str(obj(migration, "googlePlay"), "authCode") : str(migration, kind);
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("migration." + kind + " empty");
        }
        return kind + ":" + id;
    }

    /** Checks the Play receipt against the registered transaction, then credits it once. */
    private JsonObject charge(UserToken t, JsonObject purchase) throws Failure {
        String[] transaction = mTransactions.get(str(purchase, "tid"));
        if (transaction == null || !transaction[0].equals(t.uid)) {
            throw new Failure(400, "purchase.transaction.notFound", "unknown tid");
        }
        String data = str(purchase, "purchaseData");
        if (mPlayKey != null && !verified(data, str(purchase, "signature"))) {
            throw new Failure(400, "purchase.signature.invalid", "receipt signature does not verify");
        }
        JsonObject receipt = JsonParser.parseString(data).getAsJsonObject();
        String productId = receipt.has("productId") ? str(receipt, "productId")
                : receipt.getAsJsonArray("productIds").get(0).getAsString();
        if (!transaction[1].equals(productId)) {
            throw new Failure(400, "purchase.product.differ", productId + " is not " + transaction[1]);
        }
        String purchaseToken = str(receipt, "purchaseToken");
        String owner = mCharges.get(purchaseToken);
        if (owner != null && !owner.equals(t.uid)) {
            throw new Failure(409, "purchase.alreadyCharged", "receipt used by another user");
        }
        mCharges.put(purchaseToken, t.uid);
        mTransactions.remove(str(purchase, "tid"));
        return new JsonObject();
    }

    private boolean verified(String data, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(mPlayKey);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return signature != null && verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private static JsonObject userAnswer(String token) {
        JsonObject u = new JsonObject();
        u.addProperty("token", token);
        JsonObject a = new JsonObject();
        a.add("user", u);
        return a;
    }

    private static JsonObject keyAnswer(String token, String key) {
        JsonObject a = token == null ? new JsonObject() : userAnswer(token);
        JsonObject m = new JsonObject();
        m.addProperty("key", key);
        a.add("migration", m);
        return a;
    }

    private static JsonObject obj(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        return hex(b);
    }

    private static String hash(String pass) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(String.valueOf(pass).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}

/*
 * Calls Bridge's static account entry points as the game does, through BridgeRig against the local
 * Parrot server. Each test checks both the strings handed back and the server's own state, such as
 * which uid a token belongs to or how often a method was called. BridgeRig.call runs one callback
 * entry and returns its answers as [result, error]. Getters such as getUserToken and
 * getDeviceConnectKey read what earlier calls stored, so the order of calls within each test
 * matters. rig.start, startWithUser and newDevice set up a started SDK, a user, or a second
 * device.
 */
package jp.co.cyberagent.base.bridge;

import static jp.co.cyberagent.base.bridge.BridgeRig.NONE;
import static jp.co.cyberagent.base.bridge.BridgeRig.call;
import static jp.co.cyberagent.base.bridge.BridgeRig.error;
import static jp.co.cyberagent.base.bridge.BridgeRig.json;
import static jp.co.cyberagent.base.bridge.BridgeRig.token;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import jp.co.cyberagent.base.api.WebviewCookieHandler;

import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * Device, user token and hand-over entries of Bridge, as the game calls them, against the local
 * Parrot server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeRig.ShadowCallback.class)
public class BridgeAccountTest {

    private BridgeRig rig;

    @Before
    public void setUp() throws Exception {
        // A new rig for each test, closed in tearDown.
        rig = new BridgeRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void initRegistersAndUpdatesTheDeviceAndGivesTheAdvertisingId() {
        // Before start there is no advertising id and tracking reads as off.
        assertNull(Bridge.getAdvertisingId());
        assertFalse(Bridge.isAdTrackingEnabled());
        rig.start();
        // a second init answers at once, without waiting
        assertArrayEquals(NONE, BridgeRig.answered((id, cb) -> Bridge.init(id, "other", "other", 0, cb)));

        assertFalse(Bridge.deviceTokenExists());
        assertNull(Bridge.getDeviceId());
        // a WebView cookie OkHttp cannot read is passed over
        CookieManager.getInstance().setCookie(rig.parrot.url(), "flag");
        // The handler answers with an empty list instead of failing the request.
        assertEquals(Collections.emptyList(), new WebviewCookieHandler().loadForRequest(HttpUrl.get(rig.parrot.url())));
        assertArrayEquals(NONE, call(Bridge::registerDevice));
        assertTrue(Bridge.deviceTokenExists());
        // The device id comes from the Parrot server once registerDevice returns.
        assertTrue(Bridge.getDeviceId().startsWith("d"));

        // the device info goes to the server once a user token exists, and only when it changed
        call((id, cb) -> Bridge.createUserToken(id, "frm", cb));
        assertArrayEquals(NONE, call(Bridge::updateDevice));
        assertArrayEquals(NONE, call(Bridge::updateDevice));
        // Exactly one device.update shows the second identical update was never sent.
        assertEquals(1, Collections.frequency(rig.parrot.methods(), "device.update"));

        // After start, Bridge must report the same id stored under "id" in that preferences file.
        String adId = rig.activity.get().getSharedPreferences("gms_advertising_id", Context.MODE_PRIVATE).getString("id", null);
        assertEquals(adId, Bridge.getAdvertisingId());
        assertTrue(Bridge.isAdTrackingEnabled());
    }
    @Test
    public void userTokenIsCreatedCheckedExpiredResetAndPurged() {
        rig.start();
        call(Bridge::registerDevice);
        String token = token(call((id, cb) -> Bridge.createUserToken(id, "frm", cb))[0]);
        String uid = rig.parrot.userOf(token);
        assertEquals(token, Bridge.getUserToken());
        assertArrayEquals(NONE, call(Bridge::checkUserToken));

        rig.parrot.expireUserToken(token);
        // After expiry, checkUserToken gives no result, and error joins the status and code as
        // "408 api.expired".
        String[] expired = call(Bridge::checkUserToken);
        assertNull(expired[0]);
        assertEquals("408 api.expired", error(expired));

        // A reset issues a different token that still belongs to the same uid.
        String renewed = token(call(Bridge::resetUserToken)[0]);
        assertNotEquals(token, renewed);
        assertEquals(uid, rig.parrot.userOf(renewed));
        assertEquals(renewed, Bridge.getUserToken());

        // Purging is synchronous and takes no callback; the stored token is gone at once.
        Bridge.purgeUserToken();
        assertNull(Bridge.getUserToken());
    }

    @Test
    public void migrationTokenMovesTheUserToASecondDeviceOnce() {
        // startWithUser returns the uid behind the current user token.
        String uid = rig.startWithUser();
        // an expired token is renewed on the way
        rig.parrot.expireUserToken(Bridge.getUserToken());
        // The hand-over key is read from migration.token in the answer, and getUserId still
        // reports the original uid even though the token was renewed along the way.
        String key = json(call(Bridge::createUserMigration)[0]).getAsJsonObject("migration").get("token").getAsString();
        assertEquals("{\"user\":{\"uid\":\"" + uid + "\"}}", call(Bridge::getUserId)[0]);

        rig.newDevice();
        String own = token(call((id, cb) -> Bridge.createUserToken(id, "frm", cb))[0]);
        // The new device first gets its own different uid, so the next assertion shows the
        // migration replaced it.
        assertNotEquals(uid, rig.parrot.userOf(own));
        String moved = token(call((id, cb) -> Bridge.applyUserMigration(id, key, cb))[0]);
        assertEquals(uid, rig.parrot.userOf(moved));
        assertEquals(moved, Bridge.getUserToken());
        assertEquals("{\"user\":{\"uid\":\"" + uid + "\"}}", call(Bridge::getUserId)[0]);

        // A migration key works once; applying it again gives 404 migration.notFound.
        assertEquals("404 migration.notFound", error(call((id, cb) -> Bridge.applyUserMigration(id, key, cb))));
    }

    @Test
    public void amebaGooglePlayGamesAndAccountHandOver() {
        String uid = rig.startWithUser();
        assertArrayEquals(NONE, call((id, cb) -> Bridge.createAmebaMigration(id, "ameba-hex", false, cb)));
        assertArrayEquals(NONE, call((id, cb) -> Bridge.createGoogleMigration(id, "google-id", false, cb)));
        assertArrayEquals(NONE, call((id, cb) -> Bridge.createGooglePlayMigration(id, "auth-code", false, cb)));
        assertArrayEquals(NONE, call((id, cb) -> Bridge.checkGooglePlayMigration(id, "auth-code", cb)));
        // Account migration answers "{}" with no error, unlike the other create calls.
        assertArrayEquals(new String[]{"{}", null}, call((id, cb) -> Bridge.createAccountMigration(id, "mail@example.com", "rocket", cb)));

        rig.newDevice();
        // Each apply on the new device returns a token for the original uid, and every route still
        // works after another one has been used.
        assertEquals(uid, rig.parrot.userOf(token(call((id, cb) -> Bridge.applyAmebaMigration(id, "ameba-hex", cb))[0])));
        assertEquals(uid, rig.parrot.userOf(token(call((id, cb) -> Bridge.applyGoogleMigration(id, "google-id", cb))[0])));
        assertEquals(uid, rig.parrot.userOf(token(call((id, cb) -> Bridge.applyGooglePlayMigration(id, "auth-code", cb))[0])));
        assertEquals(uid, rig.parrot.userOf(token(call((id, cb) -> Bridge.applyAccountMigration(id, "mail@example.com", "rocket", cb))[0])));
        assertEquals(uid, rig.parrot.userOf(Bridge.getUserToken()));
        // A wrong password is answered like an unknown key, with 404 migration.notFound.
        assertEquals("404 migration.notFound", error(call((id, cb) -> Bridge.applyAccountMigration(id, "mail@example.com", "wrong", cb))));

        assertArrayEquals(NONE, call((id, cb) -> Bridge.removeGooglePlayMigration(id, "auth-code", false, cb)));
        // After removal, the same auth code no longer finds a hand-over.
        assertEquals("404 migration.notFound", error(call((id, cb) -> Bridge.checkGooglePlayMigration(id, "auth-code", cb))));
    }

    @Test
    public void deviceConnectKeyLinksDevices() {
        String uid = rig.startWithUser();
        // The connect key is read from migration.key and must match the one Bridge stored locally.
        String first = json(call((id, cb) -> Bridge.createDeviceConnect(id, "link-id", "link-pass", cb))[0])
                .getAsJsonObject("migration").get("key").getAsString();
        assertEquals(first, Bridge.getDeviceConnectKey());
        assertArrayEquals(new String[]{"{}", null}, call(Bridge::checkDeviceConnect));
        assertArrayEquals(new String[]{"{}", null}, call(Bridge::checkMigrationKeyDeviceConnect));
        // addDeviceConnect issues a new key that replaces the stored one.
        String second = json(call(Bridge::addDeviceConnect)[0]).getAsJsonObject("migration").get("key").getAsString();
        assertEquals(second, Bridge.getDeviceConnectKey());
        assertEquals(uid, rig.parrot.userOf(token(call(Bridge::switchDeviceConnect)[0])));

        assertArrayEquals(new String[]{"{}", null}, call(Bridge::removeDeviceConnect));
        // Once removed, the stored key reads as an empty string, not null.
        assertEquals("", Bridge.getDeviceConnectKey());
        assertEquals("404 migration.notFound", error(call(Bridge::checkMigrationKeyDeviceConnect)));

        rig.newDevice();
        String[] applied = call((id, cb) -> Bridge.applyDeviceConnect(id, "link-id", "link-pass", cb));
        assertEquals(uid, rig.parrot.userOf(token(applied[0])));
        // Applying on the new device stores the key from its answer.
        assertEquals(json(applied[0]).getAsJsonObject("migration").get("key").getAsString(), Bridge.getDeviceConnectKey());
        // This clears only the locally stored key, synchronously.
        Bridge.removeDeviceConnectKey();
        assertEquals("", Bridge.getDeviceConnectKey());
    }
}

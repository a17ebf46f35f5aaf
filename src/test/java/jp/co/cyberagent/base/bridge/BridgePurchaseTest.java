/*
 * Tests Bridge's purchase entry points with BillingStandIn and the rig's Parrot and Mine servers.
 * setUp registers coin_100 and coin_500 in both Parrot and billing, and gives Parrot the key from
 * BillingStandIn.publicKey(). There are two paths. setPurchaseActivity with purchase records each
 * paid purchase as a Parrot charge and consumes it. setGamePurchaseActivity with purchaseGame
 * hands the purchase to the game, consumes it only on consumeGame, and charges nothing.
 */
package jp.co.cyberagent.base.bridge;

import static jp.co.cyberagent.base.bridge.BridgeRig.PARROT_APP;
import static jp.co.cyberagent.base.bridge.BridgeRig.call;
import static jp.co.cyberagent.base.bridge.BridgeRig.error;
import static jp.co.cyberagent.base.bridge.BridgeRig.json;
import static jp.co.cyberagent.miami.GameThread.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Purchase entries of Bridge, as the game calls them, with the Play Billing stand-in and the local
 * Parrot and Mine servers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeRig.ShadowCallback.class)
public class BridgePurchaseTest {

    private static final String SYSLOG = "YOUR_STAGING_SYSLOG_MINE_ID";

    private BridgeRig rig;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        rig = new BridgeRig();
        activity = rig.activity.get();
        // The 10 given for coin_100 comes back as additionalAmount from getProducts.
        rig.parrot.addProduct(PARROT_APP, "coin_100", 100, 0, 10, 120);
        rig.parrot.addProduct(PARROT_APP, "coin_500", 500, 0, 80, 610);
        rig.parrot.setPlayPublicKey(BillingStandIn.publicKey());
        BillingStandIn.addProduct("coin_100", "100 coins", "A bag of coins", "¥120", 120_000_000L, "JPY");
        BillingStandIn.addProduct("coin_500", "500 coins", "A chest of coins", "¥610", 610_000_000L, "JPY");
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void purchaseIsRegisteredChargedAndConsumedOnlyWhenPaid() {
        String uid = rig.startWithUser();
        // bought before and never consumed: setting up recovers it
        Purchase earlier = BillingStandIn.addPurchase(activity.getPackageName(), "coin_500");
        assertArrayEquals(new String[]{"true", null}, call((id, cb) -> Bridge.setPurchaseActivity(id, activity, "iap-key", cb)));
        // charges maps each purchase token to the uid it was charged to.
        assertEquals(uid, rig.parrot.charges().get(earlier.getPurchaseToken()));

        JsonArray products = JsonParser.parseString(call(Bridge::getProducts)[0]).getAsJsonArray();
        assertEquals(2, products.size());
        // Products come back in setUp order, so coin_100 is first.
        JsonObject coin100 = products.get(0).getAsJsonObject();
        assertEquals("coin_100", coin100.get("productId").getAsString());
        assertEquals("¥120", coin100.get("priceString").getAsString());
        assertEquals(10, coin100.get("additionalAmount").getAsInt());

        // the user does not pay
        String[] unpaid = call((id, cb) -> Bridge.purchase(id, "coin_100", "100 coins", cb));
        assertNull(unpaid[0]);
        assertEquals("400 billing.response.result.user.canceled", error(unpaid));
        // Still only the one recovered charge; an unpaid flow adds nothing.
        assertEquals(1, rig.parrot.charges().size());

        BillingStandIn.payNextFlow();
        assertArrayEquals(new String[]{"{}", null}, call((id, cb) -> Bridge.purchase(id, "coin_100", "100 coins", cb)));
        assertEquals(2, rig.parrot.charges().size());
        // Two charges and no purchases left in billing mean both the recovered and the new
        // purchase were consumed.
        assertTrue(BillingStandIn.purchases().isEmpty());
        // Sys logs reach Mine asynchronously: one recovery, one purchase, and two consumptions,
        // the recovered one plus the new one.
        await(() -> orderIds("cab_purchase_recover").size() == 1
                && orderIds("cab_google_play_purchase").size() == 1
                && orderIds("cab_google_play_consumption").size() == 2);

        // billing sets up again after it was cleared
        Bridge.clearPurchaseActivity();
        assertArrayEquals(new String[]{"true", null}, call((id, cb) -> Bridge.setPurchaseActivity(id, activity, "iap-key", cb)));
    }

    /** The orders that sys logs of that action type tell of (Mine may send a stored log twice). */
    private Set<Object> orderIds(String actionType) {
        Set<Object> ids = new HashSet<>();
        for (Map<String, Object> log : rig.mine.logs(SYSLOG)) {
            Object orderId = ((Map<?, ?>) log.get("contents")).get("orderId");
            if (actionType.equals(log.get("action_type")) && orderId != null) {
                ids.add(orderId);
            }
        }
        return ids;
    }

    @Test
    public void purchaseBeforeSetPurchaseActivityIsRefused() {
        rig.startWithUser();
        String[] refused = call((id, cb) -> Bridge.purchase(id, "coin_100", "100 coins", cb));
        assertNull(refused[0]);
        // This refusal comes back as a JSON error with code 0 rather than as a status and code.
        assertEquals("{\"code\":0,\"message\":\"purchase activity is invalid.\"}", refused[1]);
    }

    @Test
    public void gamePurchaseIsHandedToTheGameAndConsumedWhenItAsks() {
        rig.startWithUser();
        Purchase earlier = BillingStandIn.addPurchase(activity.getPackageName(), "coin_500");
        // On the game path, setup hands recovered purchases to the game as a JSON array with their
        // signatures instead of consuming them.
        JsonArray recovered = JsonParser.parseString(
                call((id, cb) -> Bridge.setGamePurchaseActivity(id, activity, "iap-key", cb))[0]).getAsJsonArray();
        assertEquals(1, recovered.size());
        assertEquals(earlier.getSignature(), recovered.get(0).getAsJsonObject().get("signature").getAsString());
        assertEquals(2, JsonParser.parseString(call(Bridge::getGameProducts)[0]).getAsJsonArray().size());

        BillingStandIn.payNextFlow();
        JsonObject bought = json(call((id, cb) -> Bridge.purchaseGame(id, "coin_100", "100 coins", cb))[0]);
        String purchaseData = bought.get("purchaseData").getAsString();
        // Two purchases are owned now: the recovered one, still unconsumed, and the new one.
        assertEquals(2, BillingStandIn.purchases().size());
        assertEquals(BillingStandIn.purchases().get(1).getSignature(), bought.get("signature").getAsString());

        assertArrayEquals(new String[]{"true", null}, call((id, cb) -> Bridge.consumeGame(id, purchaseData, cb)));
        // consumeGame takes the purchaseData string and removes only that purchase; the recovered
        // one remains.
        assertEquals(1, BillingStandIn.purchases().size());
        // the game path charges nothing at Parrot
        assertTrue(rig.parrot.charges().isEmpty());
        Bridge.clearGamePurchaseActivity();
    }

    @Test
    public void actionAndLifecycleLogsReachMine() {
        rig.start();
        // Pausing and resuming should produce the stop_application and launch_application logs
        // waited for below.
        rig.activity.pause().resume();
        assertArrayEquals(BridgeRig.NONE, call((id, cb) -> Bridge.addActionLog(id, "tap_button", "1", "user-1", true,
                new String[]{"menu"}, 0, "top|detail", "{\"button\":\"ok\"}", cb)));
        // The counts use >= because Mine may send a stored log more than once.
        await(() -> rig.logged(BridgeRig.MINE_APP, "stop_application") >= 1
                && rig.logged(BridgeRig.MINE_APP, "launch_application") >= 1
                && rig.logged(BridgeRig.MINE_APP, "tap_button") >= 1);
        JsonObject tap = null;
        for (Map<String, Object> log : rig.mine.logs(BridgeRig.MINE_APP)) {
            // A round trip through Gson gives a JsonObject, so nested parts can be compared as
            // JSON text.
            JsonObject o = JsonParser.parseString(new Gson().toJson(log)).getAsJsonObject();
            if ("tap_button".equals(o.get("action_type").getAsString())) {
                tap = o;
            }
        }
        // The contents string is sent as a JSON object, not as a quoted string.
        assertEquals("{\"button\":\"ok\"}", tap.get("contents").toString());
        assertEquals("top|detail", tap.getAsJsonObject("page").get("page_id").getAsString());
        assertEquals("[\"menu\"]", tap.getAsJsonObject("page").get("categories").toString());
        assertEquals("user-1", tap.getAsJsonObject("user").getAsJsonObject("attribute").get("service_user_id").getAsString());
    }
}

/*
 * Checks that StoreClient passes its product list and each purchase outcome, driven through
 * BillingStandIn, to the native side as JSON with the same miamiPtr and callbackPtr it was given.
 * ShadowStoreClient replaces the two native entry points and appends one line per call to
 * SdkRig.natives. After each step the test idles the main looper so the queued billing callbacks
 * run, then takes the line off the front of that list. The order of steps matters: the unpaid
 * purchase must come before payNextFlow, and the last purchase depends on the paid one left
 * unconsumed before it.
 */
package jp.co.cyberagent.amphora;

import static jp.co.cyberagent.miami.SdkRig.natives;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingStandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.cyberagent.miami.SdkRig;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoreClientTest.ShadowStoreClient.class)
public class StoreClientTest {

    /** Records what the game's native side receives: "products|purchase miamiPtr body callbackPtr". */
    @Implements(StoreClient.class)
    public static class ShadowStoreClient {
        @Implementation
        protected void onGetStoreProducts(long miamiPtr, String responseBody, long callbackPtr) {
            // Fields are joined with spaces because the test later splits on the first two; the
            // body itself may contain spaces.
            natives.add("products " + miamiPtr + " " + responseBody + " " + callbackPtr);
        }

        @Implementation
        protected void onResultPurchase(long miamiPtr, String purchase, long callbackPtr) {
            natives.add("purchase " + miamiPtr + " " + purchase + " " + callbackPtr);
        }
    }

    private SdkRig rig;

    @Before
    public void setUp() {
        // The reset runs in both setUp and tearDown, so products and purchases from another test
        // never carry into this one.
        BillingStandIn.reset();
        rig = new SdkRig();
    }

    @After
    public void tearDown() {
        rig.close();
        BillingStandIn.reset();
    }

    @Test
    public void productsAndPurchaseReachTheGame() {
        // Only coin_100 is registered, so coin_unknown in the query gets no entry, and the
        // expected array has a single element.
        BillingStandIn.addProduct("coin_100", "100 coins", "A bag of coins", "¥120", 120_000_000L, "JPY");
        // 7 is the miamiPtr, which every recorded line must echo back.
        StoreClient client = new StoreClient(7L);

        client.getProducts("[\"coin_100\",\"coin_unknown\"]", 11L);
        // The billing results are posted to the main looper; without idling, natives would still
        // be empty and remove(0) would throw.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("products 7 [{\"productId\":\"coin_100\",\"name\":\"100 coins\",\"description\":\"A bag of coins\","
                + "\"formattedPrice\":\"¥120\",\"priceCurrencyCode\":\"JPY\"}] 11", natives.remove(0));

        // the user does not pay: the game hears UserCanceled (-1) with an empty purchase
        client.purchase("coin_100", 12L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("purchase 7 {\"productId\":\"\",\"purchaseData\":\"{\\\"purchaseTime\\\":0,\\\"purchaseState\\\":0}\",\"result\":-1} 12",
                natives.remove(0));

        BillingStandIn.payNextFlow();
        client.purchase("coin_100", 13L);
        shadowOf(Looper.getMainLooper()).idle();
        // With limit 3 the split gives ["purchase", "7", body + " 13"]; removing the last three
        // characters drops " 13", which works only because the callback pointer has two digits.
        String[] paid = natives.remove(0).split(" ", 3);
        assertEquals("purchase", paid[0]);
        assertTrue(paid[2].endsWith(" 13"));
        JsonObject result = JsonParser.parseString(paid[2].substring(0, paid[2].length() - 3)).getAsJsonObject();
        assertEquals("coin_100", result.get("productId").getAsString());
        // A paid flow answers result 2, unlike the -1 of the canceled flow above.
        assertEquals(2, result.get("result").getAsInt());
        JsonObject data = JsonParser.parseString(result.get("purchaseData").getAsString()).getAsJsonObject();
        // purchaseData is a JSON string nested inside the result, so it is parsed a second time,
        // and its token must match the purchase BillingStandIn recorded.
        assertEquals(BillingStandIn.purchases().get(0).getPurchaseToken(), data.get("purchaseToken").getAsString());

        // bought and not consumed: buying it again answers AlreadyOwned (3)
        client.purchase("coin_100", 14L);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(natives.remove(0).contains("\"result\":3} 14"));
    }
}

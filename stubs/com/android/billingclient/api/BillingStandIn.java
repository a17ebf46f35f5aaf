/*
 * Part of the stand-in for Google Play Billing Library: the device's Play Store account that the
 * stand-in BillingClient answers from. Not a library class. Empty until a test fills it: no
 * catalogue, no purchase, and billing flows end unpaid. Receipts are signed (SHA1withRSA, Base64)
 * with a key made here; publicKey() gives the public half, as the Play Console would.
 */
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingStandIn {
    private static final Map<String, String> CATALOGUE = new LinkedHashMap<>();
    private static final List<Purchase> PURCHASES = new ArrayList<>();
    private static boolean sPayNextFlow;
    private static int sOrders;
    private static KeyPair sKeys;

    private BillingStandIn() {
    }

    /** Puts a one-time product in the store's catalogue. */
    public static synchronized void addProduct(String productId, String title, String description,
                                               String price, long priceAmountMicros, String currencyCode) {
        try {
            CATALOGUE.put(productId, new JSONObject()
                    .put("productId", productId)
                    .put("type", BillingClient.ProductType.INAPP)
                    .put("title", title)
                    .put("name", title)
                    .put("description", description)
                    .put("price", price)
                    .put("price_amount_micros", priceAmountMicros)
                    .put("price_currency_code", currencyCode)
                    .toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The user pays in the next billing flow. */
    public static synchronized void payNextFlow() {
        sPayNextFlow = true;
    }

    /** A purchase of the account that is not consumed yet (made earlier, or just now in a flow). */
    public static synchronized Purchase addPurchase(String packageName, String productId) {
        try {
            String json = new JSONObject()
                    .put("orderId", String.format("GPA.0000-0000-0000-%05d", ++sOrders))
                    .put("packageName", packageName)
                    .put("productId", productId)
                    .put("productIds", new JSONArray().put(productId))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("quantity", 1)
                    .put("acknowledged", false)
                    .toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys().getPrivate());
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            Purchase purchase = new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
            PURCHASES.add(purchase);
            return purchase;
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The purchases not consumed yet. */
    public static synchronized List<Purchase> purchases() {
        return new ArrayList<>(PURCHASES);
    }

    /** Base64 of the X.509 public key that checks receipt signatures. */
    public static synchronized String publicKey() {
        return Base64.encodeToString(keys().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Empties the catalogue and the purchases. */
    public static synchronized void reset() {
        CATALOGUE.clear();
        PURCHASES.clear();
        sPayNextFlow = false;
    }

    /** The product's JSON, or null when the catalogue has none of that id and type (null: any). */
    static synchronized String product(String productId, String type) {
        String json = CATALOGUE.get(productId);
        if (json == null || type == null) {
            return json;
        }
        try {
            return type.equals(new JSONObject(json).getString("type")) ? json : null;
        } catch (JSONException e) {
            return null;
        }
    }

    static synchronized boolean owns(String productId) {
        for (Purchase p : PURCHASES) {
            if (p.getSkus().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    static synchronized boolean takePayNextFlow() {
        boolean pay = sPayNextFlow;
        sPayNextFlow = false;
        return pay;
    }

    static synchronized boolean consume(String purchaseToken) {
        for (Iterator<Purchase> it = PURCHASES.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(purchaseToken)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    private static KeyPair keys() {
        if (sKeys == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                sKeys = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return sKeys;
    }
}

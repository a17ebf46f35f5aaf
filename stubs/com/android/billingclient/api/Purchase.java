/*
 * Stand-in for Google Play Billing Library (Purchase), which comes from Google's Maven repository only.
 * Written from this app's callers. See BillingStandIn for the store it answers from.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A purchase receipt: the store's JSON and its signature. In the JSON, purchaseState 0 is
 * purchased and 4 is pending; getPurchaseState answers 1 (PURCHASED), 2 (PENDING) or 0.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final transient JSONObject mParsed;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mParsed = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        return mParsed.optString("orderId", null);
    }

    public String getPackageName() {
        return mParsed.optString("packageName");
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> ids = new ArrayList<>();
        JSONArray array = mParsed.optJSONArray("productIds");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.optString(i));
            }
        } else if (mParsed.has("productId")) {
            ids.add(mParsed.optString("productId"));
        }
        return ids;
    }

    public ArrayList<String> getProducts() {
        return getSkus();
    }

    public long getPurchaseTime() {
        return mParsed.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        switch (mParsed.optInt("purchaseState", 1)) {
            case 0:
                return 1;
            case 4:
                return 2;
            default:
                return 0;
        }
    }

    public String getPurchaseToken() {
        return mParsed.optString("purchaseToken", mParsed.optString("token"));
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + mOriginalJson;
    }
}

/*
 * Stand-in for Google Play Billing Library (SkuDetails), which comes from Google's Maven repository only.
 * Written from this app's callers. See BillingStandIn for the store it answers from.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mOriginalJson;
    private final String mSku;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mOriginalJson = jsonSkuDetails;
        mSku = new JSONObject(jsonSkuDetails).getString("productId");
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}

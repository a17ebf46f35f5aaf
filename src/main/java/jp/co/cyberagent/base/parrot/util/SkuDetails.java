/*
 * Parses the JSON once in the constructor and keeps four string values, exposed through getters.
 */
package jp.co.cyberagent.base.parrot.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store product as Google Play describes it, read from the product's original JSON.
 */
public class SkuDetails {
    private final String mPrice;
    private final String mTitle;
    private final String mDescription;
    private final String mType;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // optString gives an empty string, not null, for a missing key, so the getters never
        // return null; malformed JSON instead makes the constructor throw JSONException.
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mType = o.optString("type");
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getType() {
        return mType;
    }
}

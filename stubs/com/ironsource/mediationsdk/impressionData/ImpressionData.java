/*
 * Stand-in for the ironSource mediation SDK 7.x (com.ironsource.mediationsdk.impressionData.ImpressionData):
 * the data of one ad impression as a JSON object.
 */
package com.ironsource.mediationsdk.impressionData;

import org.json.JSONObject;

public class ImpressionData {
    private final JSONObject allData;

    public ImpressionData(JSONObject allData) {
        this.allData = allData;
    }

    public JSONObject getAllData() {
        return allData;
    }
}

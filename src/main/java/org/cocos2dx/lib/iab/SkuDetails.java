/*
 * Parses one SKU details JSON entry, throwing JSONException if it is malformed; an absent
 * productId or price reads as an empty string.
 */
package org.cocos2dx.lib.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject mJson;

    public SkuDetails(String json) throws JSONException {
        mJson = new JSONObject(json);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getPrice() {
        return mJson.optString("price");
    }
}

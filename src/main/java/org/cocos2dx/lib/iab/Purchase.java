/*
 * Parses purchase JSON once in the constructor, which throws JSONException on malformed text, and
 * keeps the original text and signature as given. Fields read as "" or 0 when absent. Example: the
 * text {"orderId":"GPA.1","productId":"coins","purchaseToken":"t1"} gives SKU "coins", token "t1"
 * and purchase state 0.
 */
package org.cocos2dx.lib.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getOrderId() {
        return mJson.optString("orderId");
    }

    public int getPurchaseState() {
        return mJson.optInt("purchaseState");
    }

    public String getToken() {
        return mJson.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}

package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for Google Play, which is not rebuilt. It answers unpaid: catalogue SKUs have
 * details and a buy intent whose purchase never completes; nothing is owned or can be consumed.
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {
    private final Context mContext;
    private final Map<String, String> mPrices = new HashMap<String, String>();

    public PlayBillingStandIn(Context context) {
        mContext = context;
    }

    public void addProduct(String sku, String price) {
        mPrices.put(sku, price);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mPrices.containsKey(sku))
                details.add(new JSONObject(Map.of("productId", sku, "price", mPrices.get(sku))).toString());
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mPrices.containsKey(sku)) return response(4);
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE");
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * Always reports nothing owned and no continuation token, unlike Play, which lists the
     * account's owned items.
     */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    /**
     * Answers 8 to every token, so no consume succeeds here; Play answers 0 when it consumes an
     * owned purchase.
     */
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 8;
    }
}

/*
 * Bridges Google Play in-app billing, through IabHelper, to native cocos code. Native code
 * registers SKUs with addProductName, then requestProducts builds the helper, whose asynchronous
 * setup registers a purchases-updated receiver and queries the inventory. The query result reaches
 * nativeOnRequestProductFinish on the GL thread. buy queues a SKU and launches the purchase flow,
 * consume spends an owned purchase, and the listeners report each outcome as a purchase event
 * carrying a PAYMENT_* code. All state is static and shared, so Init must first supply the
 * activity and the instance whose listener fields the static methods use.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.iab.IabBroadcastReceiver;
import org.cocos2dx.lib.iab.IabHelper;
import org.cocos2dx.lib.iab.IabResult;
import org.cocos2dx.lib.iab.Inventory;
import org.cocos2dx.lib.iab.Purchase;
import org.cocos2dx.lib.iab.SkuDetails;

public class Cocos2dxIAB implements IabBroadcastReceiver.IabBroadcastListener {
    private static final String TAG = "Cocos2dxIAB";
    // Base64-encoded public key used to verify purchase signatures.
    private static String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxcLzR3QeK9okXq2+axXtojQAa4YuDkxFXQW1c2gFqYY4krJyR2+dHYlLCfwCQIs3JGrG20i63SDugxQoX1QTU7PDOX7TWmLgNYGZ5U4hnAHL9g1k0umn2wWPgGqtAiC3uowlOygCjtruuSyvOBhvwTnM8Tz3SGcToXYIBDWR3RuEVN5kmKjVSiqgDOrexw3YreQIOXWNGSS82+MAB+l1GMDOmE+kh7vXt7+FyUEeOOqdPc+c6MY0DjSBS7Ov3Q9KBkjaAsWMwzfGdlZOZI/XoTDRCBVF/kV8drk6if8DAaa3aHiJiJjpch0vXXb/GbOS107mpvhs0bvC07qAS/Py1wIDAQAB";

    private static IabHelper sIabHelper = null;
    private static Activity sActivity = null;
    private static Cocos2dxIAB sInst = null;
    private static Inventory sInventory = null;
    private static ArrayList<String> sSkuNames = null;
    private static ArrayList<String> sBuySkuNames = null;
    /**
     * Set to REQ_STATE_SUCCESS after the first successful inventory query and never reset in this
     * class; requestProducts reads it to answer from the cached inventory.
     */
    private static int requestState = 0;
    static final int REQ_STATE_SUCCESS = 1;

    //商品购买事件
    static final int PAYMENT_PURCHASED = 1;     //购买请求成功
    static final int PAYMENT_FAILED = 2;         //购买请求失败
    static final int PAYMENT_REMOVED = 4;        //购买移除

    /**
     * Request code for the purchase activity; onActivityResult hands every result to the helper,
     * which decides whether it is one of its own.
     */
    static final int RC_REQUEST = 10001; // 购买请求码

    // Provides purchase notification while this app is running
    IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Builds the dialog on sActivity, so it needs Init to have run.
     */
    static void alert(final String text) {
        AlertDialog.Builder bld = new AlertDialog.Builder(sActivity);
        bld.setMessage(text);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + text);
        bld.create().show();
    }

    static void complain(final String message) {
        Log.d(TAG, "**** TrivialDrive Error: " + message);
    }

    /**
     * Must be called before any static method, because buy, consume and helper setup read
     * sActivity and take their listeners from sInst.
     */
    public void Init(Activity act, Cocos2dxIAB inst) {
        sActivity = act;
        sInst = inst;
    }

    //
    // Callbacks into the native side
    //
    private static native void nativeOnRequestProductFinish(final boolean success, final int responseCode);

    private static native void nativeOnStorePurchaseEvent(final String productId, final int event, final int quantity, final String receipt, final String signature, final String orderId);

    /**
     * The six values are captured by the Runnable, so the native call happens later on the GL
     * thread, not before this method returns.
     */
    public static void passStorePurchaseEventToCocos(String productId, int event, int quantity, String receipt, String signature, String orderId) {
        // Native callbacks must run on the GL thread, so they are posted there.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnStorePurchaseEvent(productId, event, quantity, receipt, signature, orderId);
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            try {

                // Have we been disposed of in the meantime? If so, quit.
                if (sIabHelper == null) return;

                // Is it a failure?
                if (result.isFailure()) {
                    // A failed query posts false with the billing response code and leaves
                    // sInventory and requestState unchanged, so a later requestProducts builds a
                    // new helper.
                    final int response = result.getResponse();
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            nativeOnRequestProductFinish(false, response);
                        }
                    });
                    complain("Failed to query inventory: " + result);
                    return;
                }

                Log.d(TAG, "Query inventory was successful.");

                // Replaces the cached inventory that getSkuDetails, consume and
                // forceUpdateTranscationStatus read.
                sInventory = inventory;

                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnRequestProductFinish(true, IabHelper.BILLING_RESPONSE_RESULT_OK);
                    }
                });
                // Marks products as loaded, so later requestProducts calls report success without
                // querying again.
                requestState = REQ_STATE_SUCCESS;

                Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            } catch (Exception e) {
                complain("Error QueryInventoryFinishedListener ");
                e.printStackTrace();
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (sIabHelper == null) return;

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
            } else {
                complain("Error while consuming: " + result);
            }

            // The SKU is erased from the cache and PAYMENT_REMOVED is sent even when consumption
            // failed, so the native side sees the purchase as gone either way.
            sInventory.erasePurchase(purchase.getSku());
            passStorePurchaseEventToCocos(purchase.getSku(), PAYMENT_REMOVED, 1, "", "", "");

            Log.d(TAG, "End consumption flow.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (sIabHelper == null) return;

            // sBuySkuNames is a queue filled by buy; each finished purchase, success or failure,
            // takes and removes the oldest entry, keeping the queue in step with the launches.
            String skuName = sBuySkuNames.get(0);
            sBuySkuNames.remove(0);
            if (result.isFailure()) {
                // On failure the SKU from the purchase, when there is one, replaces the queued
                // name, and the event carries an empty receipt, signature and order ID.
                if (null != purchase)
                    skuName = purchase.getSku();

                passStorePurchaseEventToCocos(skuName, PAYMENT_FAILED, 1, "", "", "");
                complain("Error purchasing: " + result);
                return;
            }
            Log.d(TAG, "Purchase successful.");
            // The purchase is cached so consume can find it, and the event sends its original JSON
            // encoded as Base64 as the receipt, together with its signature and order ID.
            sInventory.addPurchase(purchase);
            passStorePurchaseEventToCocos(purchase.getSku(), PAYMENT_PURCHASED, 1,
                    Base64.encode(purchase.getOriginalJson().getBytes()),
                    purchase.getSignature(), purchase.getOrderId()
            );
        }
    };

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
            // Requeries details for sSkuNames; if another asynchronous operation is running, this
            // broadcast is only logged and no query is made.
            sIabHelper.queryInventoryAsync(true, sSkuNames, null, mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * Disposes the helper and sets sIabHelper to null, which makes any listener that fires
     * afterwards return early.
     */
    public void onDestroy() {

        if (null != mBroadcastReceiver)
            sActivity.unregisterReceiver(mBroadcastReceiver);

        Log.d(TAG, "Destroying helper.");
        if (null != sIabHelper) {
            sIabHelper.disposeWhenFinished();
            sIabHelper = null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (null != sIabHelper && sIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    //===================
    /* Java layer function By cocos */
    //===================
    public static void buy(String prodName) {
        String devPayload = "";
        try {
            if (null == sBuySkuNames) {
                sBuySkuNames = new ArrayList<String>();
            }
            // Queued before the launch so the purchase listener can pop this name when the flow
            // ends.
            sBuySkuNames.add(prodName);
            sIabHelper.launchPurchaseFlow(sActivity, prodName, RC_REQUEST, sInst.mPurchaseFinishedListener, devPayload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error launching purchase flow. Another async operation in progress.");
        }
    }

    /**
     * Returns the price string for display, or "" before the inventory has loaded or when the SKU
     * has no details.
     */
    public static String getSkuDetails(String skuProduct) {
        if (null == sInventory)
            return "";
        SkuDetails sd = sInventory.getSkuDetails(skuProduct);
        return null == sd ? "" : sd.getPrice();
    }

    /**
     * Requires a completed inventory query, since sInventory is read directly. It returns true
     * whenever the SKU is owned, even if consumeAsync is refused, and the PAYMENT_REMOVED event
     * comes later from the consume listener.
     */
    public static boolean consume(String prodName) {
        // 找到此商品，找到后，消耗已购买的商品
        Purchase purchase = sInventory.getPurchase(prodName);

        if (purchase != null) {
            try {
                sIabHelper.consumeAsync(purchase, sInst.mConsumeFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                complain("Error consuming product. Another async operation in progress.");
            }
            return true;
        }
        return false;
    }

    /**
     * Sends every purchase in the cached inventory to the native side again as PAYMENT_PURCHASED,
     * so owned items that were never consumed can be handled; before the first inventory it does
     * nothing.
     */
    public static void forceUpdateTranscationStatus() {
        if (null != sInventory) {
            List<Purchase> lstPurchases = sInventory.getAllPurchases();
            Log.d(TAG, "----- forceUpdateTranscationStatus ---- size :" + lstPurchases.size());
            for (int i = 0; i < lstPurchases.size(); i++) {
                Purchase purchase = lstPurchases.get(i);
                // 检查商品是否正常
                assert purchase.getPurchaseState() == 0;
                passStorePurchaseEventToCocos(purchase.getSku(), PAYMENT_PURCHASED,
                        1, Base64.encode(purchase.getOriginalJson().getBytes()),
                        purchase.getSignature(), purchase.getOrderId());

            }
        }
    }

    /**
     * Duplicates are kept. The list is passed to every inventory query, so it must be filled
     * before requestProducts.
     */
    public static void addProductName(String prodName) {
        if (null == sSkuNames)
            sSkuNames = new ArrayList<String>();

        sSkuNames.add(prodName);
    }

    public static void createHelperRequest() {
        // Replaces any previous helper; setup runs asynchronously and its listener reads sInst and
        // sActivity when it fires.
        sIabHelper = new IabHelper(sActivity, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        sIabHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        sIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            public void onIabSetupFinished(IabResult result) {
                // When setup fails, nothing is posted to the native side, so
                // nativeOnRequestProductFinish is not called for that request.
                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (null == sIabHelper) return;

                // Dynamically register for broadcast messages about updated purchases.
                // The receiver must be registered after IabHelper is set up,
                // but before the first inventory query.
                sInst.mBroadcastReceiver = new IabBroadcastReceiver(sInst);
                // The receiver is registered after setup succeeds and before the first inventory
                // query, so broadcasts trigger receivedBroadcast only once the helper is usable.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                sActivity.registerReceiver(sInst.mBroadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of purchases and products
                try {
                    sIabHelper.queryInventoryAsync(true, sSkuNames, null, sInst.mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    complain("Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    /**
     * There are three cases. With no helper, one is created. With a helper and an earlier
     * successful query, success is posted at once from the cached inventory. With a helper but no
     * success yet, because setup or the query failed or is still running, the helper is dropped
     * and a new one is created.
     */
    public static void requestProducts() {
        if (null == sIabHelper) {
            createHelperRequest();
        } else {
            if (requestState == REQ_STATE_SUCCESS) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnRequestProductFinish(true, IabHelper.BILLING_RESPONSE_RESULT_OK);
                    }
                });
            } else {
                sIabHelper = null;
                createHelperRequest();
            }

        }

    }
}

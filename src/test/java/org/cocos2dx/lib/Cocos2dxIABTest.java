/*
 * Robolectric tests of Cocos2dxIAB through AppActivity, with an in-process billing service bound
 * for Play's intent and native callbacks recorded by ShadowCocos2dxIAB as strings in events.
 * Before each test the service lists coins at $0.99 and gems at $1.99, the activity starts, which
 * sets IabHelper up, and both products are requested until "products true 0" arrives.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;

import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.iab.IabResult;
import org.cocos2dx.lib.iab.Inventory;
import org.cocos2dx.lib.iab.Purchase;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCocos2dxIAB.class)
public class Cocos2dxIABTest {
    private static final String JSON = "{\"orderId\":\"GPA.1\",\"productId\":\"coins\",\"purchaseToken\":\"t1\"}";
    /**
     * Recorded form of store event 2 with quantity 1 and empty receipt, signature and order ID;
     * the product ID goes in front.
     */
    private static final String FAILED = ",2,1,,,";
    private final List<String> events = ShadowCocos2dxIAB.events;
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void startAndRequestProducts() throws Exception {
        // events is static and outlives a test, so each test clears it first.
        events.clear();
        Application app = RuntimeEnvironment.getApplication();
        PlayBillingStandIn play = new PlayBillingStandIn(app);
        play.addProduct("coins", "$0.99");
        play.addProduct("gems", "$1.99");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binding Play's billing intent now yields this object, so IabHelper's onServiceConnected
        // receives it and asInterface casts it back.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), play);
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        Cocos2dxIAB.addProductName("coins");
        Cocos2dxIAB.addProductName("gems");
        Cocos2dxIAB.requestProducts();
        await("products true 0");
    }

    @After
    public void destroy() {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, running main-looper tasks each round so results
     * posted from IabHelper's worker thread get delivered; it fails with all events listed if the
     * one sought never came.
     */
    private void await(String event) throws InterruptedException {
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    @Test
    public void requestProductsGivesPricesThenAnswersFromTheCache() {
        assertEquals("$0.99", Cocos2dxIAB.getSkuDetails("coins"));
        // A SKU without details gives an empty string.
        assertEquals("", Cocos2dxIAB.getSkuDetails("unknown"));
        events.clear();
        // Checked without await, so this answer must come without any queued main-thread task
        // running.
        Cocos2dxIAB.requestProducts();
        assertEquals(List.of("products true 0"), events);
    }

    @Test
    public void unknownCanceledOrUnverifiedPurchaseFails() {
        events.clear();
        // Three failures in a row, each freeing the async lock for the next buy: Play refuses
        // "unknown", the first coins screen is canceled, giving 1, and the second returns data
        // whose signature does not verify, giving -1003.
        Cocos2dxIAB.buy("unknown");
        Cocos2dxIAB.buy("coins");
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        assertEquals(Cocos2dxIAB.RC_REQUEST, requestCode);
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        Cocos2dxIAB.buy("coins");
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", JSON).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        assertEquals(List.of("unknown" + FAILED, "coins" + FAILED, "coins" + FAILED), events);
    }

    @Test
    public void verifiedPurchaseIsReportedAndReportedAgain() throws Exception {
        Cocos2dxIAB.buy("coins");
        events.clear();
        // Behind the signature check: the purchase as IabHelper hands it on once verified.
        activity.mIab.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "verified"), new Purchase(JSON, "sig"));
        Cocos2dxIAB.forceUpdateTranscationStatus();
        // Event 1, quantity 1, the purchase JSON in standard Base64 as receipt, the signature,
        // then the order ID from the JSON.
        String purchased = "coins,1,1," + java.util.Base64.getEncoder().encodeToString(JSON.getBytes()) + ",sig,GPA.1";
        assertEquals(List.of(purchased, purchased), events);
    }

    @Test
    public void consumeRemovesAnOwnedPurchaseOnly() throws Exception {
        Inventory owned = new Inventory();
        owned.addPurchase(new Purchase(JSON, "sig"));
        activity.mIab.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "verified"), owned);
        // gems is not in the owned inventory, so nothing is consumed.
        assertFalse(Cocos2dxIAB.consume("gems"));
        assertTrue(Cocos2dxIAB.consume("coins"));
        // Awaited because consumeAsync reports from its worker thread via the main looper.
        await("coins,4,1,,,");
    }

    @Test
    public void purchasesUpdatedBroadcastQueriesAgain() throws Exception {
        events.clear();
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        await("products true 0");
    }

    @Test
    public void onDestroyUnregistersAndDisposes() {
        ShadowApplication app = shadowOf(activity.getApplication());
        // The running activity has one receiver registered; destroy has to unregister it and
        // unbind the billing connection exactly once.
        assertEquals(1, app.getRegisteredReceivers().size());
        controller.pause().stop().destroy();
        assertTrue(app.getRegisteredReceivers().isEmpty());
        assertEquals(1, app.getUnboundServiceConnections().size());
    }
}

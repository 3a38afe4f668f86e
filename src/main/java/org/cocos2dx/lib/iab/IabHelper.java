/*
 * Wraps Play's billing service for in-app items. startSetup binds to the service, and purchases,
 * inventory queries and consumption then call the bound mService. mAsyncOperation is the shared
 * lock: flagStartAsync takes it, and flagEndAsync frees it and finishes a deferred dispose. A
 * purchase comes back through the activity's result into handleActivityResult, while queries and
 * consumes run through runAsync. Signatures are checked against the constructor's public key
 * before a purchase is reported OK or kept in an inventory.
 */
package org.cocos2dx.lib.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play's billing service (version 3). One async operation runs at a time, a purchase flow
 * until handleActivityResult; work runs on a worker thread, listeners on the main thread.
 */
public class IabHelper {
    /**
     * Play's codes are zero or positive, and the helper's own failures use -1001 to -1003, so one
     * IabResult field carries both.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    private final String mPackageName;
    private final String mSignatureBase64;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Name of the running operation, or null when idle; it is both the lock and the message of a
     * runAsync result.
     */
    private String mAsyncOperation;
    private boolean mDisposeAfterAsync;
    /**
     * Both are set only once a buy intent has been launched; a non-null mPurchaseListener marks a
     * flow still waiting for its activity result.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mPackageName = ctx.getPackageName();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /**
     * The listener is called once per connection: at once with 3 if bindService refuses, otherwise
     * from onServiceConnected with isBillingSupported's answer for API 3 in-app items, 3 if the
     * binder converts to null, or -1001 on a RemoteException. The other operations call mService
     * directly, so setup must have connected first.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null)
                        response = mService.isBillingSupported(3, mPackageName, ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response, "In-app billing setup"));
            }

            public void onServiceDisconnected(ComponentName name) {
                // Only drops the service; the binding stays, and if the system reconnects it,
                // onServiceConnected runs and calls the setup listener again.
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    /**
     * Mid-operation this only sets mDisposeAfterAsync and returns. flagEndAsync calls back after
     * clearing mAsyncOperation, so the flag is recomputed as false and the unbind goes ahead. A
     * second call finds mServiceConn null and unbinds nothing.
     */
    public void disposeWhenFinished() {
        mDisposeAfterAsync = mAsyncOperation != null;
        if (mDisposeAfterAsync) return;
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
    }

    /**
     * The lock stays held after a launch until handleActivityResult. When Play refuses or the call
     * throws, the lock is freed and the listener is called at once, on the caller's thread, with a
     * null purchase. Example: RESPONSE_CODE c other than 0 for "gems" gives IabResult(c, "Unable
     * to buy gems").
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mPackageName, sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy " + sku);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Purchase flow: " + e);
        }
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Returns false and changes nothing for a result it did not start. Otherwise the listener is
     * taken and cleared and the lock freed first, so that listener may start another flow.
     * Example: RESULT_OK with data whose signature fails gives -1003 yet still passes the parsed
     * purchase; RESULT_CANCELED gives 1 whatever the intent holds.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        Purchase purchase = null;
        // No intent gives -1002; an intent without RESPONSE_CODE counts as 0, so its purchase
        // extras decide.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK) response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        if (response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                if (purchaseData == null || signature == null) throw new JSONException("Missing purchase data");
                purchase = new Purchase(purchaseData, signature);
                if (!verifyPurchase(purchaseData, signature)) response = IABHELPER_VERIFICATION_FAILED;
            } catch (JSONException e) {
                response = IABHELPER_BAD_RESPONSE;
            }
        }
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase"), purchase);
        return true;
    }

    /**
     * The worker pages through owned in-app purchases until the continuation token is null or
     * empty, keeping only those whose signature verifies, so an unverified one is dropped without
     * failing the query. The first non-zero response code ends the work and becomes the result;
     * the listener still gets the inventory as filled so far.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        final Inventory inventory = new Inventory();
        runAsync(new AsyncWork() {
            public int run() throws Exception {
                String continueToken = null;
                do {
                    Bundle owned = mService.getPurchases(3, mPackageName, ITEM_TYPE_INAPP, continueToken);
                    if (owned.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) return owned.getInt("RESPONSE_CODE");
                    ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    for (int i = 0; i < purchases.size(); ++i) {
                        if (verifyPurchase(purchases.get(i), signatures.get(i)))
                            inventory.addPurchase(new Purchase(purchases.get(i), signatures.get(i)));
                    }
                    continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
                } while (!TextUtils.isEmpty(continueToken));
                if (!querySkuDetails || moreItemSkus == null) return BILLING_RESPONSE_RESULT_OK;

                Bundle querySkus = new Bundle();
                // Copied because Bundle stores only an ArrayList of strings.
                querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreItemSkus));
                Bundle skuDetails = mService.getSkuDetails(3, mPackageName, ITEM_TYPE_INAPP, querySkus);
                if (skuDetails.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) return skuDetails.getInt("RESPONSE_CODE");
                for (String json : skuDetails.getStringArrayList("DETAILS_LIST"))
                    inventory.addSkuDetails(new SkuDetails(json));
                return BILLING_RESPONSE_RESULT_OK;
            }

            public void finished(IabResult result) {
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    /**
     * The result's response is consumePurchase's code for the purchase's token; no Inventory is
     * changed here.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        runAsync(new AsyncWork() {
            public int run() throws Exception {
                return mService.consumePurchase(3, mPackageName, purchase.getToken());
            }

            public void finished(IabResult result) {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    private interface AsyncWork {
        int run() throws Exception; // on the worker thread: Play's response code

        void finished(IabResult result);
    }

    /**
     * Starts a new thread per call. Any exception from run, a RemoteException or a JSON failure
     * alike, becomes -1001 with the operation name in the message. The posted task frees the lock
     * just before finished, so the listener can start the next operation; a deferred dispose also
     * happens there, before the listener runs.
     */
    private void runAsync(final AsyncWork work) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    result = new IabResult(work.run(), mAsyncOperation);
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, mAsyncOperation + " failed: " + e);
                }
                final IabResult finished = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        flagEndAsync();
                        work.finished(finished);
                    }
                });
            }
        }).start();
    }

    // SHA1withRSA signature of the purchase data, checked with the X.509 public key.
    private boolean verifyPurchase(String signedData, String signature) {
        // Any failure, from bad key text or Base64 to a mismatched signature, is logged and gives
        // false, so callers see unverified data, never an exception.
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    /**
     * Every async entry point calls this first. Example: consumeAsync while a purchase flow waits
     * throws "launchPurchaseFlow is in progress" and leaves the running operation untouched.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null)
            throw new IabAsyncInProgressException(mAsyncOperation + " is in progress");
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        // This has to be null before the dispose check, since disposeWhenFinished defers again
        // while it is set.
        mAsyncOperation = null;
        if (mDisposeAfterAsync) disposeWhenFinished();
    }
}

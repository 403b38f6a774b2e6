/*
 * Wraps a bound IInAppBillingService so the game can check billing support, list owned in-app
 * items, buy, consume and look up prices. startSetup has to succeed first: it binds the service
 * and stores the stub in mService, which the other calls then check or use. Queries and consumes
 * are posted to a handler on the main looper, so they run there later rather than on a worker
 * thread, and their listeners are skipped once dispose has set mDisposed. A purchase happens in
 * two steps: launchPurchaseFlow stores the request code and listener, and handleActivityResult,
 * fed from the activity's result callback, completes it.
 */
package com.synotra.LEGOgame.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3): binds it, queries item details
 * and owned purchases, runs the store's buy screen and consumes purchases. Listeners are called
 * on the main thread.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also reported by startSetup when the service cannot be found or bound.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Negative, so they stay apart from the service's response codes, which IabResult carries in
     * the same field.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_NOT_SET_UP = -1008;

    /**
     * Every service call passes API version 3 and the in-app item type, so subscriptions are never
     * queried.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String VENDING_PACKAGE = "com.android.vending";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private Context mContext;
    private boolean mDebugLog = false;
    private boolean mDisposed = false;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Runs the posted query and consume work on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // The purchase flow that waits for its activity result
    private int mRequestCode;
    /**
     * Non-null only between a launched buy screen and its result; handleActivityResult clears it
     * before calling it, so each result is delivered once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * base64PublicKey is the app's licence key from the developer console; this helper checks no
     * signatures with it.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeping the application context ties the binding to the app rather than to whichever
        // context was passed in.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service; the listener hears whether it is there and supports in-app items.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored and the listener is not
                // called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    // onServiceConnected runs on the main thread, so this remote call is made
                    // there.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                logDebug("In-app billing version 3 supported for " + mContext.getPackageName());
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            public void onServiceDisconnected(ComponentName name) {
                // While disconnected every method sees the helper as not set up; on reconnection
                // onServiceConnected runs again, restoring mService and calling the setup listener
                // a second time.
                mService = null;
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        // Limits the bind to the store's package, so only that app's service can answer the
        // intent.
        serviceIntent.setPackage(VENDING_PACKAGE);
        // An empty query means no billing service exists, and bindService returning false means
        // one exists but will not bind; either way the connection is dropped so dispose does not
        // try to unbind it.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds the service; the helper is not to be used after this. */
    public void dispose() {
        logDebug("Disposing.");
        // Unbinds only when a connection is kept, since startSetup clears it on failure.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        // Work already posted to the handler still runs, but this flag keeps its listener from
        // being called.
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                IabResult result;
                Inventory inv = null;
                // Checked inside the posted task, so a dispose between posting and running gives
                // NOT_SET_UP, and the listener is then skipped anyway.
                if (mService == null) {
                    result = new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up.");
                } else try {
                    inv = queryInventory();
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                if (!mDisposed) listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    /**
     * Pages through owned items: each answer may carry a continuation token, which is sent back to
     * fetch the next page until it is null or empty. Example: a first page with token "t" leads to
     * a second call with "t", and a page without a token ends the loop. A SKU seen twice keeps its
     * last purchase.
     */
    private Inventory queryInventory() throws RemoteException, JSONException {
        Inventory inv = new Inventory();
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = owned.getInt("RESPONSE_CODE");
            // A non-OK answer is thrown as a RemoteException, so the caller reports it as a remote
            // failure and returns no inventory.
            if (response != BILLING_RESPONSE_RESULT_OK) throw new RemoteException("getPurchases response " + response);
            for (String purchaseData : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                // Bad purchase JSON throws JSONException and aborts the whole query, pages already
                // read included.
                inv.addPurchase(new Purchase(purchaseData));
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && !continueToken.isEmpty());
        return inv;
    }

    /**
     * Starts the store's buy screen for the SKU; its result must be handed to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        if (mService == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up."), null);
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku);
            // extraData goes to the service as the developer payload, which later comes back
            // inside the purchase JSON.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the screen starts, so the result can be matched when the activity is
            // resumed.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (SendIntentException e) {
            // Clearing the listener stops a later result with the same request code from being
            // taken as this flow's.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * True when the result belongs to the purchase flow, whose listener then hears how it ended.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or that arrive when no flow is pending, are left to
        // the activity's own handling.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as OK, so success then depends on resultCode and the
        // presence of purchase data.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        logDebug("Purchase result " + resultCode + ", response " + response + ", data " + purchaseData);

        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
            try {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            // Cancel takes priority over any response code. Otherwise a non-OK response is passed
            // on as is, for example RESULT_OK with response 7 reports 7, while RESULT_OK with
            // response 0 but no purchase data reports IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
            listener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response
                    : IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Problem purchasing item."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The service consumes by the purchase's token, read from purchaseToken; a
                    // non-OK answer is passed on as the result code with an error message.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                }
                if (!mDisposed) listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * The store's price of sku, asked among skus; "" when the store lists no such item.
     */
    public String getPricesDev(List<String> skus, String sku) throws JSONException, RemoteException {
        // With no bound service the price is empty, the same as for an unknown SKU.
        if (mService == null) return "";
        Bundle query = new Bundle();
        // All skus are asked in one call and the answer is scanned for sku, so a sku missing from
        // skus is never found. Example: skus [a, b] with sku b returns b's price string as the
        // store formats it.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        if (detailsList != null) {
            for (String json : detailsList) {
                JSONObject o = new JSONObject(json);
                if (sku.equals(o.getString("productId"))) return o.getString("price");
            }
        }
        return "";
    }

    /**
     * Silent unless enableDebugLogging(true) was called.
     */
    void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }
}

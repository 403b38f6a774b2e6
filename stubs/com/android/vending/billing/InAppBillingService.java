/*
 * Stand-in for Google Play's in-app billing service; the store is not rebuilt. It answers unpaid:
 * it lists no item and owns no purchase until its own addItem or addPurchase is called (by a
 * test, as the store). Its buy screen takes no payment and records nothing.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Map<String, String> mPrices = new LinkedHashMap<String, String>();
    /** Purchase data JSON by SKU */
    private final Map<String, String> mPurchases = new LinkedHashMap<String, String>();

    public void addItem(String sku, String price) {
        mPrices.put(sku, price);
    }

    /** Records that the user owns sku; returns its purchase data, as the buy screen hands it back. */
    public String addPurchase(String sku) {
        try {
            String json = new JSONObject().put("packageName", getPackageName()).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", "").put("purchaseToken", "token." + sku).toString();
            mPurchases.put(sku, json);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Every API version and type is accepted, while Google Play answers 3 for unsupported
            // ones.
            return RESULT_OK;
        }

        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (mPrices.containsKey(sku)) {
                    details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\",\"price\":"
                            + JSONObject.quote(mPrices.get(sku)) + "}");
                }
            }
            Bundle result = response(RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            if (!mPrices.containsKey(sku)) return response(RESULT_ITEM_UNAVAILABLE);
            if (mPurchases.containsKey(sku)) return response(RESULT_ITEM_ALREADY_OWNED);
            Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
            Bundle result = response(RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, buy,
                    PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = response(RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mPurchases.keySet()));
            // continuationToken is ignored, and no INAPP_DATA_SIGNATURE_LIST is added, unlike
            // Google Play.
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mPurchases.values()));
            return result;
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            boolean owned = purchaseToken.startsWith("token.") && mPurchases.remove(purchaseToken.substring(6)) != null;
            return owned ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
        }
    };

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}

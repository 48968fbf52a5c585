// Plain stand-in for Play's billing service, which is outside this project. It answers unpaid:
// billing is supported, nothing is owned, SKU details are empty, a purchase attempt answers
// "user cancelled" and a consume answers "item not owned". Only a test's own call of
// setOwnedPurchases(...) makes it report owned purchases (which the app still checks against its
// public key); reset() goes back to unpaid. Bound by the action BIND_ACTION (manifest entry).
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingStandInService extends Service {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Owned purchases per item type: purchase data (JSON) and signature, index by index. */
    private static final Map<String, ArrayList<String>> purchaseData = new HashMap<>();
    private static final Map<String, ArrayList<String>> signatures = new HashMap<>();

    /**
     * For tests only: makes the service report these purchases of the given type as owned.
     */
    public static synchronized void setOwnedPurchases(String type, List<String> data, List<String> dataSignatures) {
        purchaseData.put(type, new ArrayList<>(data));
        signatures.put(type, new ArrayList<>(dataSignatures));
    }

    /** Back to unpaid: nothing owned. */
    public static synchronized void reset() {
        purchaseData.clear();
        signatures.clear();
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return RESULT_OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", RESULT_OK);
            b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            synchronized (InAppBillingStandInService.class) {
                ArrayList<String> data = purchaseData.containsKey(type) ? purchaseData.get(type) : new ArrayList<String>();
                ArrayList<String> sigs = signatures.containsKey(type) ? signatures.get(type) : new ArrayList<String>();
                ArrayList<String> skus = new ArrayList<>();
                for (String json : data) {
                    try {
                        skus.add(new org.json.JSONObject(json).optString("productId"));
                    } catch (org.json.JSONException e) {
                        skus.add("");
                    }
                }
                // The continuation token is ignored and no INAPP_CONTINUATION_TOKEN is set, so
                // every purchase comes in one page, where Play may split them into pages.
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", RESULT_OK);
                b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(data));
                b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(sigs));
                return b;
            }
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (InAppBillingStandInService.class) {
                for (Map.Entry<String, ArrayList<String>> e : purchaseData.entrySet()) {
                    ArrayList<String> data = e.getValue();
                    for (int i = 0; i < data.size(); i++) {
                        try {
                            org.json.JSONObject o = new org.json.JSONObject(data.get(i));
                            if (purchaseToken != null && purchaseToken.equals(o.optString("purchaseToken", o.optString("token")))) {
                                data.remove(i);
                                signatures.get(e.getKey()).remove(i);
                                return RESULT_OK;
                            }
                        } catch (org.json.JSONException ex) {
                            // not a purchase this token names
                        }
                    }
                }
                return RESULT_ITEM_NOT_OWNED;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

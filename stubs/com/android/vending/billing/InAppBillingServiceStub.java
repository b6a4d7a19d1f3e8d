// Stand-in for the Google Play Store's in-app billing v3 service: purchases are held in memory. getBuyIntent answers
// a BUY_INTENT (action "com.android.vending.billing.stub.PURCHASE" carrying sku, type, developerPayload, a fresh
// purchaseToken and orderId) whose result is the host's (Play UI) part; nothing here marks a purchase paid: only a
// test subclass can, through addOwnedPurchase. getPurchases lists owned (paid, unconsumed) purchases, consumePurchase
// removes one. No product catalogue: getSkuDetails lists none.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingServiceStub extends Service {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.stub.PURCHASE";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    private static final String TAG = "InAppBillingStub";

    private static final class OwnedPurchase {
        final String type;
        final String sku;
        final String purchaseData;
        final String signature;

        OwnedPurchase(String type, String sku, String purchaseData, String signature) {
            this.type = type;
            this.sku = sku;
            this.purchaseData = purchaseData;
            this.signature = signature;
        }
    }

    /** Owned purchases by purchase token. */
    private final Map<String, OwnedPurchase> owned = new LinkedHashMap<>();
    private int buyRequests;

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Answers from the API version and type alone and ignores packageName, whereas Play
            // also reports billing unavailable when the device or account cannot pay.
            return apiVersion >= 3 && isKnownType(type) ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            synchronized (owned) {
                if (apiVersion < 3 || !isKnownType(type) || sku == null) {
                    answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
                    return answer;
                }
                for (OwnedPurchase purchase : owned.values()) {
                    if (purchase.sku.equals(sku)) {
                        answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
                        return answer;
                    }
                }
                Intent buy = new Intent(ACTION_PURCHASE);
                buy.putExtra("packageName", packageName);
                buy.putExtra("sku", sku);
                buy.putExtra("type", type);
                buy.putExtra("developerPayload", developerPayload);
                buy.putExtra("purchaseToken", UUID.randomUUID().toString());
                buy.putExtra("orderId", "GPA.STUB-" + UUID.randomUUID());
                PendingIntent pendingIntent = PendingIntent.getActivity(InAppBillingServiceStub.this, ++buyRequests, buy,
                        PendingIntent.FLAG_IMMUTABLE);
                answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                answer.putParcelable("BUY_INTENT", pendingIntent);
                Log.d(TAG, "buy intent for " + sku + ", token " + buy.getStringExtra("purchaseToken"));
            }
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (owned) {
                for (OwnedPurchase purchase : owned.values()) {
                    if (purchase.type.equals(type)) {
                        skus.add(purchase.sku);
                        data.add(purchase.purchaseData);
                        signatures.add(purchase.signature);
                    }
                }
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            // Every matching purchase goes out in one page with a null continuation token, and the
            // continuationToken argument is ignored, whereas Play may split a long list across
            // pages.
            answer.putString("INAPP_CONTINUATION_TOKEN", null);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (owned) {
                if (purchaseToken != null && owned.remove(purchaseToken) != null) {
                    Log.d(TAG, "consumed " + purchaseToken);
                    return BILLING_RESPONSE_RESULT_OK;
                }
            }
            return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        }
    };

    private static boolean isKnownType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    /**
     * For a test subclass only (the host's Play UI part): registers a paid purchase given as the INAPP_PURCHASE_DATA
     * JSON (its "productId" and "purchaseToken" are read) and its INAPP_DATA_SIGNATURE.
     */
    protected final void addOwnedPurchase(String type, String purchaseData, String signature) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        synchronized (owned) {
            // The signature is kept exactly as given and never checked against purchaseData,
            // whereas Play returns a signature made with the app's key.
            owned.put(json.getString("purchaseToken"), new OwnedPurchase(type, json.getString("productId"), purchaseData, signature));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

// Stand-in for the ONE store IAP SDK's PurchaseClient (API v5): connect() succeeds; purchases the store holds are
// kept in memory. launchPurchaseFlowAsync sends the purchase out as an intent for result (action
// "com.onestore.iap.stub.PURCHASE"); it stays unpaid unless the host's result intent, given to handlePurchaseData,
// carries "purchaseData" (JSON with productId, purchaseId, developerPayload) signed in "purchaseSignature"
// (SHA512withRSA, Base64) by the key matching the client's public key, or a test subclass holds it through
// holdPurchase. Callbacks arrive on the main thread.
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers locally once connected: the constructor ignores the context, and connect() binds no
 * store service, so onDisconnected and onErrorNeedUpdateException never fire, where the real
 * client reports them when the ONE store service drops or must be installed or updated.
 * isBillingSupportedAsync reports support on every connected call, and each method here ignores
 * apiVersion. Held purchases live in one static map that every client in the process shares and
 * that ends with the process, unlike the real store, whose purchases outlive the app process; a
 * purchase taken in through handlePurchaseData is held under the productType of the flow that was
 * pending when the result came in.
 */
public class PurchaseClient {
    public static final String ACTION_PURCHASE = "com.onestore.iap.stub.PURCHASE";
    public static final String ACTION_UPDATE_OR_INSTALL = "com.onestore.iap.stub.UPDATE_OR_INSTALL";
    private static final String TAG = "PurchaseClient";

    private interface ErrorListener {
        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener extends ErrorListener {
        void onSuccess();
    }

    public interface QueryPurchaseListener extends ErrorListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);
    }

    public interface ConsumeListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface PurchaseFlowListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    private static final class HeldPurchase {
        final String productType;
        final PurchaseData data;

        HeldPurchase(String productType, PurchaseData data) {
            this.productType = productType;
            this.data = data;
        }
    }

    /** The store's paid, unconsumed purchases by purchaseId. */
    private static final Map<String, HeldPurchase> HELD = new LinkedHashMap<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String publicKey;
    private volatile boolean connected;
    private PurchaseFlowListener pendingFlow;
    private String pendingProductType;

    public PurchaseClient(Context context, String publicKey) {
        this.publicKey = publicKey;
    }

    public void connect(final ServiceConnectionListener listener) {
        connected = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnected();
            }
        });
    }

    public void terminate() {
        connected = false;
        synchronized (this) {
            pendingFlow = null;
        }
    }

    public static void launchUpdateOrInstallFlow(Activity activity) {
        activity.startActivity(new Intent(ACTION_UPDATE_OR_INSTALL));
    }

    public void isBillingSupportedAsync(int apiVersion, final BillingSupportedListener listener) {
        if (notConnected(listener)) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }

    public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener listener) {
        if (notConnected(listener)) {
            return;
        }
        final List<PurchaseData> list = new ArrayList<>();
        synchronized (HELD) {
            for (HeldPurchase held : HELD.values()) {
                if (held.productType.equals(productType)) {
                    list.add(held.data);
                }
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(list, productType);
            }
        });
    }

    public void consumeAsync(int apiVersion, final PurchaseData purchaseData, final ConsumeListener listener) {
        if (notConnected(listener)) {
            return;
        }
        final boolean consumed;
        synchronized (HELD) {
            consumed = purchaseData != null && HELD.remove(purchaseData.getPurchaseId()) != null;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (consumed) {
                    listener.onSuccess(purchaseData);
                } else {
                    listener.onError(IapResult.RESULT_ITEM_NOT_OWNED);
                }
            }
        });
    }

    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId, String productName,
                                        String productType, String developerPayload, String gameUserId,
                                        boolean promotionApplicable, PurchaseFlowListener listener) {
        if (notConnected(listener)) {
            return;
        }
        synchronized (this) {
            pendingFlow = listener;
            pendingProductType = productType;
        }
        Intent intent = new Intent(ACTION_PURCHASE);
        intent.putExtra("productId", productId);
        intent.putExtra("productName", productName);
        intent.putExtra("productType", productType);
        intent.putExtra("developerPayload", developerPayload);
        intent.putExtra("gameUserId", gameUserId);
        intent.putExtra("promotionApplicable", promotionApplicable);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Takes the host's result intent of the pending purchase flow and reports the purchase, or the error (parse,
     * signature), to the flow's listener; false only when no flow is pending or data is null. A purchase becomes held
     * only when its signature verifies.
     */
    public boolean handlePurchaseData(Intent data) {
        final PurchaseFlowListener listener;
        final String productType;
        synchronized (this) {
            listener = pendingFlow;
            productType = pendingProductType;
            pendingFlow = null;
        }
        if (listener == null || data == null) {
            return false;
        }
        String json = data.getStringExtra("purchaseData");
        String signature = data.getStringExtra("purchaseSignature");
        final PurchaseData purchase;
        try {
            purchase = json == null ? null : new Gson().fromJson(json, PurchaseData.class);
        } catch (JsonParseException e) {
            deliverError(listener, IapResult.IAP_ERROR_DATA_PARSING);
            return true;
        }
        if (purchase == null || purchase.getPurchaseId() == null) {
            deliverError(listener, IapResult.IAP_ERROR_DATA_PARSING);
            return true;
        }
        if (!verify(json, signature)) {
            deliverError(listener, IapResult.IAP_ERROR_SIGNATURE_VERIFICATION);
            return true;
        }
        synchronized (HELD) {
            HELD.put(purchase.getPurchaseId(), new HeldPurchase(productType, purchase));
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(purchase);
            }
        });
        return true;
    }

    /** For a test subclass only (the store's part): holds a paid purchase given as its purchaseData JSON. */
    protected static void holdPurchase(String productType, String purchaseData) {
        PurchaseData purchase = new Gson().fromJson(purchaseData, PurchaseData.class);
        synchronized (HELD) {
            HELD.put(purchase.getPurchaseId(), new HeldPurchase(productType, purchase));
        }
    }

    private boolean verify(String signedData, String signature) {
        if (publicKey == null || signature == null) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA512withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            Log.e(TAG, "purchase signature not verified: " + e);
            return false;
        }
    }

    private void deliverError(final ErrorListener listener, final IapResult result) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(result);
            }
        });
    }

    private boolean notConnected(final ErrorListener listener) {
        if (connected) {
            return false;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onErrorRemoteException();
            }
        });
        return true;
    }
}

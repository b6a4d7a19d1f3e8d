/*
 * Wraps the Play Store's billing service for the SDK's purchases. startSetup binds the service and
 * must succeed before queryInventoryAsync, launchPurchaseFlow or consumeAsync, which otherwise
 * throw IllegalStateException. asyncInProgress and asyncOperation form a single lock over those
 * three operations. Refresh and consume call the service on a new thread and release the lock on
 * the main thread through mainHandler, while a purchase holds the lock until the host passes the
 * activity result to handleActivityResult. pendingLaunch keeps at most one deferred purchase,
 * which runPendingLaunch starts when a refresh or consume ends.
 */
package com.belvitec.innotechgamesdk.util;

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

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Play in-app billing (API version 3) over the Play Store's billing service, for one-time
 * ("inapp") items. One asynchronous operation runs at a time; a purchase asked for while a refresh
 * or consume runs starts once that has ended. Results reach the listeners on the main thread.
 * Purchases are accepted only with a valid signature for the app's public key.
 */
public class IabHelper {

    /**
     * Package-visible so IabResult can test for success against it; the service reports success as
     * 0.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also used for failures the helper detects itself while binding, reported with the service's
     * own unavailable code.
     */
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own result codes
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Used when the service's reply lacks required fields or holds JSON that won't parse.
     */
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    /**
     * Returned by consume without calling the service when the purchase carries no token.
     */
    private static final int IABHELPER_MISSING_TOKEN = -1007;
    /**
     * Given to the query and purchase listeners when the lock is held; consumeAsync throws
     * instead.
     */
    private static final int IABHELPER_ASYNC_IN_PROGRESS = -1008;

    /**
     * Passed as the API version to every service call.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    // Keys of the billing service's bundles and intents
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * The application context, so neither the helper nor its binding holds on to an activity.
     */
    private final Context context;
    /**
     * Checked by verifyPurchase for every purchase; an empty key makes every verification fail.
     */
    private final String signatureBase64;
    /**
     * Posts worker-thread results back to the main thread, where the lock is released and
     * listeners are called.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set in onServiceConnected and cleared on disconnect or dispose; worker threads take a local
     * copy when they start.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * True only after isBillingSupported answered OK; a disconnect resets it, so later operations
     * throw until setup runs again.
     */
    private boolean setupDone;
    private boolean disposed;

    /**
     * The single-operation lock; asyncOperation names the holder for the in-progress error
     * message.
     */
    private boolean asyncInProgress;
    private String asyncOperation = "";
    /**
     * At most one purchase launch waiting for the running refresh or consume to end.
     */
    private Runnable pendingLaunch;

    /**
     * requestCode and purchaseListener identify the open purchase screen; purchaseListener is
     * non-null only between a successful launch and its result or dispose.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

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

    /**
     * Thrown when an operation is asked for while another one is still running.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * @param base64PublicKey the app's licence key from the Play Console (X.509, base64), with
     *                        which purchase signatures are checked
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        this.context = ctx.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    /**
     * Binds the billing service and checks that it supports in-app items; the listener hears the
     * outcome once.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        // Connection callbacks arrive on the main thread, so the setup listener is called there.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // After dispose the connection result is dropped without calling the listener.
                if (disposed) {
                    return;
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Only one-time items are checked. A non-zero code is passed to the listener
                    // unchanged, and setupDone stays false.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Set before the listener runs, so the listener may start queryInventoryAsync
                    // from its callback.
                    setupDone = true;
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                L.e("Billing service disconnected.");
                // Clearing setupDone makes later operations throw IllegalStateException; an
                // operation already running keeps its own copy of the service.
                service = null;
                setupDone = false;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The intent names the Play Store package, since binding a service needs an explicit
        // intent.
        serviceIntent.setPackage("com.android.vending");
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            // The connection is dropped so that dispose does not unbind a service that was never
            // bound.
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds the billing service; the helper can't be used afterwards and pending results are
     * dropped.
     */
    public void dispose() {
        setupDone = false;
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        // Results already queued for the main thread check this flag, so their listeners and any
        // waiting launch are skipped.
        disposed = true;
        service = null;
        // With no listener left, a later handleActivityResult returns false.
        purchaseListener = null;
    }

    /**
     * Queries the owned in-app items. Throws IllegalStateException when setup has not succeeded;
     * while another operation runs, the listener gets a failure.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        try {
            // A held lock is reported to the listener with a null inventory rather than thrown.
            flagStartAsync("refresh inventory");
        } catch (IabAsyncInProgressException e) {
            listener.onQueryInventoryFinished(new IabResult(IABHELPER_ASYNC_IN_PROGRESS, e.getMessage()), null);
            return;
        }
        // Copied so the worker keeps the binder even if a disconnect or dispose clears the field
        // meanwhile.
        final IInAppBillingService billing = service;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                final IabResult result = queryPurchases(billing, inventory);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The lock is released before the listener runs so the listener can start
                        // the next operation. The waiting launch runs afterwards and keeps waiting
                        // if the listener took the lock.
                        flagEndAsync();
                        if (!disposed) {
                            // A failed refresh gives a null inventory, even when only some
                            // signatures failed and other items were read.
                            listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
                        }
                        runPendingLaunch();
                    }
                });
            }
        }).start();
    }

    /**
     * Starts the Play Store's purchase screen for sku with requestCode; the host hands the
     * activity result to handleActivityResult, which reports to the listener. While a refresh or
     * consume runs, the launch waits for it to end.
     */
    public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // A launch is deferred only while a refresh or consume holds the lock and no other launch
        // is waiting. A second waiting launch, or a launch during a purchase, falls through to
        // flagStartAsync and fails with IABHELPER_ASYNC_IN_PROGRESS.
        if (asyncInProgress && pendingLaunch == null && !asyncOperation.equals("launchPurchaseFlow")) {
            // The runnable repeats this whole call with the same arguments, so the disposed and
            // setup checks run again when it starts.
            pendingLaunch = new Runnable() {
                @Override
                public void run() {
                    launchPurchaseFlow(act, sku, requestCode, listener, extraData);
                }
            };
            return;
        }
        try {
            flagStartAsync("launchPurchaseFlow");
        } catch (IabAsyncInProgressException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_ASYNC_IN_PROGRESS, e.getMessage()), null);
            return;
        }
        try {
            // extraData goes to the service as the developer payload, which the purchase JSON
            // later returns as developerPayload.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // A missing response code counts as success; see getResponseCode.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // Every exit that does not open the purchase screen releases the lock; otherwise
                // no operation could start again.
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the screen opens so handleActivityResult can match its result; the
            // lock stays held until then.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            // The listener was already stored, so it is cleared; a stray result with the same
            // request code then is not reported to it.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the purchase screen's activity result. Returns false when it is not the result of a
     * purchase flow started here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or any result while no purchase is open, are left to
        // the host. Because requestCode starts at 0, the listener check keeps a code of 0 from
        // matching before any launch.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        // The listener is taken and the lock released before any outcome is reported. Each
        // purchase result is therefore delivered once, and the listener may start another
        // operation.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();

        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // The extras carry the service's own result code; a missing code counts as OK.
        int responseCode = getResponseCode(data.getExtras());
        if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
            return true;
        }
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        if (purchaseData == null || dataSignature == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                    "IAB returned null purchaseData or dataSignature"), null);
            return true;
        }
        Purchase purchase;
        try {
            // Parsed before verification so the failure message can name the sku.
            purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        // A failed signature still hands the parsed purchase to the listener together with
        // IABHELPER_VERIFICATION_FAILED, so callers must check the result before granting the
        // item.
        if (!verifyPurchase(signatureBase64, purchaseData, dataSignature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                    "Signature verification failed for sku " + purchase.getSku()), purchase);
            return true;
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    /**
     * Consumes an owned item so that it can be bought again. The listener may be null.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("consume");
        // Unlike query and purchase, a held lock reaches the caller as
        // IabAsyncInProgressException.
        flagStartAsync("consume");
        // A local copy for the worker, for the same reason as in queryInventoryAsync.
        final IInAppBillingService billing = service;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IabResult result = consume(billing, purchase);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Same order as the refresh: release the lock, report, then start any
                        // waiting launch.
                        flagEndAsync();
                        // The listener is optional; the consume still runs without it.
                        if (!disposed && listener != null) {
                            listener.onConsumeFinished(purchase, result);
                        }
                        runPendingLaunch();
                    }
                });
            }
        }).start();
    }

    private IabResult consume(IInAppBillingService billing, Purchase purchase) {
        String token = purchase.getToken();
        // An empty token, which Purchase holds when the JSON had no purchaseToken, fails without a
        // service call.
        if (TextUtils.isEmpty(token)) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        try {
            int response = billing.consumePurchase(API_VERSION, context.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error consuming sku " + purchase.getSku());
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    /**
     * Reads every page of owned in-app items into inventory; items whose signature does not
     * verify are left out and make the result a failure.
     */
    private IabResult queryPurchases(IInAppBillingService billing, Inventory inventory) {
        boolean verificationFailed = false;
        String continueToken = null;
        try {
            // Pages through the owned items. The first call passes a null token, and each reply's
            // continuation token requests the next page until one comes back empty or missing.
            do {
                Bundle ownedItems = billing.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = getResponseCode(ownedItems);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                if (purchaseDataList == null || signatureList == null) {
                    return new IabResult(IABHELPER_BAD_RESPONSE,
                            "Bundle returned from getPurchases() doesn't contain required fields.");
                }
                // The data and signature lists are parallel: entry i of one belongs to entry i of
                // the other.
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    // Unverified items are skipped but the loop goes on, so the other items still
                    // fill the inventory while the final result becomes a failure.
                    if (verifyPurchase(signatureBase64, purchaseData, signature)) {
                        // A JSONException here ends the whole refresh with IABHELPER_BAD_RESPONSE,
                        // and later pages are not read.
                        inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
                    } else {
                        L.e("Purchase signature verification failed, not adding item: " + purchaseData);
                        verificationFailed = true;
                    }
                }
                continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        if (verificationFailed) {
            return new IabResult(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (verifying purchases).");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Checks signature (base64, SHA1withRSA) of signedData against the base64 X.509 public key.
     */
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // An empty key, data or signature fails without any signature check.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            L.e("Purchase verification failed: missing data.");
            return false;
        }
        try {
            // The key is decoded and parsed again on every call.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON text, so signedData must be
            // the string as received, not a re-serialised copy.
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            L.e("Purchase verification failed: " + e);
            return false;
        }
    }

    /**
     * The RESPONSE_CODE of a bundle; the service leaves it out on success.
     */
    private static int getResponseCode(Bundle bundle) {
        // A null bundle also counts as OK, so callers then find the fields they need missing
        // instead.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        // Any Number is accepted, so a code stored as Long 7 and one stored as Integer 7 both give
        // 7.
        return ((Number) code).intValue();
    }

    /**
     * Starts the launch that waited for the operation just ended, unless its listener began another.
     */
    private void runPendingLaunch() {
        Runnable launch = pendingLaunch;
        // The launch stays queued while the lock is held, and it is never run after dispose.
        if (launch != null && !asyncInProgress && !disposed) {
            // Cleared before running so the slot is free again and the same launch never runs
            // twice.
            pendingLaunch = null;
            launch.run();
        }
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Each successful start must be paired with flagEndAsync on every outcome path, including
     * failures.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    private void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }
}

/*
 * Drives OneStorePlayManager the way a game does. It connects with initOneStore, then buys with
 * getProduct, which places an order with pay_type 6 and starts the store's purchase screen. The
 * store's answer comes back through onActivityResult. Store events collect in store and payment
 * outcomes in paid, so the tests compare exact sequences. PaidStore marks a purchase as paid on
 * the store's side through holdPurchase, and release runs after each test so no purchase under way
 * carries over. The cases covered are a normal paid purchase, purchases recovered when the store
 * connects again, and a purchase whose result is refused until the server consumes it.
 */
package com.belvitec.innotechgamesdk;

import static com.belvitec.innotechgamesdk.model.NewIapResult.IAP_CLIENT_COLLECT_SUCCESS;
import static com.belvitec.innotechgamesdk.model.NewIapResult.IAP_CLIENT_FAILED;
import static com.belvitec.innotechgamesdk.model.NewIapResult.RESULT_ERROR;
import static com.belvitec.innotechgamesdk.model.NewIapResult.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belvitec.innotechgamesdk.listeners.OnCreatePayListener;
import com.belvitec.innotechgamesdk.listeners.onOneStoreSupportListener;
import com.belvitec.innotechgamesdk.model.NewIapResult;
import com.belvitec.innotechgamesdk.model.PayParamsModel;
import com.belvitec.innotechgamesdk.model.PayResultModel;
import com.onestore.iap.api.PurchaseClient;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** OneStorePlayManager as the game drives it, over the ONE store stand-in, which refuses every signature here. */
public class OneStoreTest extends PayTestBase {
    /**
     * The product type used both when connecting and when holding purchases on the store's side.
     */
    private static final String TYPE = "Managed Product";
    /**
     * The request code buy expects the purchase screen to be started with, and the one storeResult
     * hands back.
     */
    private static final int REQUEST = 3001;

    /**
     * Synchronized because store callbacks may arrive off the test thread.
     */
    private final List<NewIapResult> store = Collections.synchronizedList(new ArrayList<>());
    private final onOneStoreSupportListener storeListener = store::add;
    /**
     * A failed order is recorded as code -1 with no data, so paid.isEmpty() means neither outcome
     * has arrived.
     */
    private final OnCreatePayListener oneStorePay = new OnCreatePayListener() {
        @Override
        public void onCreatePaySuccess(int code, String msg, PayResultModel data) {
            paid.add(new Paid(code, msg, data));
        }

        @Override
        public void onCreateOrderFailed(String msg) {
            paid.add(new Paid(-1, msg, null));
        }
    };

    /** The store's part: the player paid for this purchase. */
    private static class PaidStore extends PurchaseClient {
        /**
         * Never instantiated; the subclass exists only to call holdPurchase.
         */
        private PaidStore() {
            super(null, null);
        }

        static void pay(String purchaseData) {
            holdPurchase(TYPE, purchaseData);
        }
    }

    @After
    public void release() {
        OneStorePlayManager.release();
    }

    private void connect() {
        // The public key comes from the app's resources; idle lets the connection finish before a
        // purchase starts.
        OneStorePlayManager.initOneStore(game, game.getString(R.string.public_key), TYPE, storeListener);
        idle();
    }

    /** Buys gem_60 and returns the purchase the store's screen was started for. */
    private Intent buy() throws InterruptedException {
        OneStorePlayManager.getProduct(game, REQUEST, params("gem_60", null), storeListener, oneStorePay);
        // The purchase screen starts after the order request, so when it appears the order has
        // been placed.
        idleUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        IntentForResult launch = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(REQUEST, launch.requestCode);
        assertEquals("6", server.lastRequest("order").get("pay_type"));
        return launch.intent;
    }

    private void storeResult(String purchaseData) {
        // Every result carries the same signature, which the store side refuses here, as the
        // expected IAP_CLIENT_FAILED events show.
        Intent data = new Intent().putExtra("purchaseSignature", "Zm9yZ2Vk");
        if (purchaseData != null) {
            data.putExtra("purchaseData", purchaseData);
        }
        // REQUEST is passed as both the result's code and the expected code, so the manager takes
        // the result as its own.
        OneStorePlayManager.onActivityResult(game, REQUEST, Activity.RESULT_OK, data, REQUEST, storeListener, oneStorePay);
    }

    private static String purchase(String purchaseId, String orderid) {
        // developerPayload carries the orderid, which ties the uploaded purchase back to the SDK's
        // order.
        return "{\"productId\":\"gem_60\",\"purchaseId\":\"" + purchaseId + "\",\"developerPayload\":\"" + orderid + "\"}";
    }

    @Test
    public void paidPurchaseIsConsumedAndUploaded() throws Exception {
        login();
        connect();
        String orderid = buy().getStringExtra("developerPayload");
        OneStorePlayManager.getProduct(game, REQUEST, params("gem_60", "cp-2"), storeListener, oneStorePay);
        idle();
        assertEquals(1, server.requests("order").size()); // the second request came while one was under way

        // The purchase is held before its result arrives, so the manager finds it paid on the
        // store's side and consumes it.
        PaidStore.pay(purchase("ONE-1", orderid));
        storeResult(purchase("ONE-1", orderid));
        idleUntil(() -> !paid.isEmpty());

        // IAP_CLIENT_FAILED: the store refused the signature; RESULT_OK: the held purchase was consumed
        assertEquals(Arrays.asList(IAP_CLIENT_COLLECT_SUCCESS, RESULT_OK, IAP_CLIENT_FAILED, RESULT_OK), store);
        assertEquals(200, paid.get(0).code);
        assertEquals("ok", paid.get(0).msg);
        assertEquals(orderid, paid.get(0).data.getOrderid());
        // firstpay is 1 for this order, and the analytics show First Pay logged after af_purchase.
        assertEquals(1, paid.get(0).data.getFirstpay());
        Map<String, String> upload = server.lastRequest("one-store/purchase-product-details");
        assertEquals("ONE-1", upload.get("purchase_id"));
        assertEquals(orderid, upload.get("orderid"));
        // No cp_orderid, because this order was placed with a null cp order id; the call with cp-2
        // never placed an order.
        assertFalse(upload.containsKey("cp_orderid"));
        assertEquals(Arrays.asList("af_purchase", "First Pay"), appsFlyerEvents());

        // This purchase stays under way; without release, the next buy would be ignored as the
        // earlier cp-2 call was.
        buy();
        OneStorePlayManager.release(); // the purchase under way no longer blocks the next
        connect();
        buy();
        assertEquals(3, server.requests("order").size());
    }

    @Test
    public void purchasesConsumedWhenTheStoreConnectsAreUploaded() throws Exception {
        String upload = "one-store/purchase-product-details";
        login();
        connect();
        String orderid = buy().getStringExtra("developerPayload");
        PaidStore.pay(purchase("ONE-3", orderid)); // paid, its result not yet back
        // Connecting again finds the held purchase, consumes it and uploads it, with no result
        // from the purchase screen.
        connect();
        idleUntil(() -> server.lastRequest(upload) != null);
        assertEquals("ONE-3", server.lastRequest(upload).get("purchase_id"));

        // saved but not consumed when the game stopped; the restarted game has no pay model and gives no listener
        orderid = buy().getStringExtra("developerPayload");
        storeResult(purchase("ONE-4", orderid));
        idle();
        OneStorePlayManager.release();
        // Reflection puts an empty PayParamsModel into the private static payModel.
        Field model = OneStorePlayManager.class.getDeclaredField("payModel");
        model.setAccessible(true);
        model.set(null, new PayParamsModel());
        PaidStore.pay(purchase("ONE-4", orderid));
        // A null listener: the recovered purchase must still be uploaded with the orderid from its
        // payload.
        OneStorePlayManager.initOneStore(game, game.getString(R.string.public_key), TYPE, null);
        idleUntil(() -> server.requests(upload).size() == 2);
        assertEquals("ONE-4", server.lastRequest(upload).get("purchase_id"));
        assertEquals(orderid, server.lastRequest(upload).get("orderid"));
    }

    @Test
    public void unpaidPurchaseIsNotUploadedUntilTheServerConsumesIt() throws Exception {
        PaidStore.pay(purchase("ONE-0", "IT-old")); // left unconsumed by an earlier session
        login();
        connect();
        String orderid = buy().getStringExtra("developerPayload");
        storeResult(purchase("ONE-2", orderid));
        idle();
        // Unlike the paid test, one more RESULT_OK comes before the refusal, and the sequence ends
        // in RESULT_ERROR; ONE-2 was never held with PaidStore.pay, so nothing is paid or
        // uploaded.
        assertEquals(Arrays.asList(IAP_CLIENT_COLLECT_SUCCESS, RESULT_OK, RESULT_OK, IAP_CLIENT_FAILED, RESULT_ERROR), store);
        assertTrue(paid.isEmpty());
        assertTrue(server.requests("one-store/purchase-product-details").isEmpty());

        buy();
        storeResult(null); // no purchase data: the saved purchase is consumed by the server
        idleUntil(() -> !paid.isEmpty());
        // ONE-2 comes from the earlier refused result, since this result had no purchase data, so
        // the SDK kept that purchase until now.
        assertEquals("ONE-2", server.lastRequest("one-store/consume-purchase").get("purchase_id"));
        assertEquals(200, paid.get(0).code);
        assertEquals(orderid, paid.get(0).data.getOrderid());
    }
}

/*
 * Tests the Google Play route of the pay window. payFor opens the window and holds the billing
 * inventory answer until the order's progress dialog has closed. It returns the intent sender
 * request the SDK launched; tests then feed activity results or call GooglePay's listeners
 * directly. One test checks that a cancelled flow and a purchase whose signature fails each answer
 * 400002 and post no payment. The other checks that a consumed purchase posts its payment, answers
 * 200 and tracks analytics events, and that a failed consume keeps the order in FillOrdersModel.
 */
package com.belvitec.innotechgamesdk.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.belvitec.innotechgamesdk.InnotechSDK;
import com.belvitec.innotechgamesdk.PayTestBase;
import com.belvitec.innotechgamesdk.R;
import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.model.FillOrdersModel;
import com.belvitec.innotechgamesdk.util.IabHelper;
import com.belvitec.innotechgamesdk.util.IabResult;
import com.belvitec.innotechgamesdk.util.Purchase;
import com.belvitec.innotechgamesdk.util.TestInventory;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The Google route of InnotechMethod.showPayWindow over the Play billing stand-in. No key can sign a purchase here,
 * so the paid path begins behind IabHelper's signature check, at GooglePay's own listeners.
 */
public class GooglePayTest extends PayTestBase {

    /**
     * Pays as the game does, with the Play Store slow to answer the inventory refresh that pay starts beside the
     * order: the refresh reports only once the order has answered (its progress dialog closed).
     */
    private IntentSenderRequest payFor(PaidBilling billing, String sku, String cpOrderid) throws InterruptedException {
        // Both snapshots let the waits below notice a newly launched request or a new answer
        // rather than an earlier one.
        IntentSenderRequest before = shadowOf(game).getLastIntentSenderRequest();
        int answers = paid.size();
        Dialog shown = latestDialog();
        // A fresh latch on each call; the billing's inventory answer waits on it until it is
        // released below.
        billing.inventoryGate = new CountDownLatch(1);
        InnotechMethod.showPayWindow(game, params(sku, cpOrderid), payListener, false);
        // Waits for a dialog other than the previous latest one, the order's progress dialog, to
        // appear and then close.
        idleUntil(() -> latestDialog() != shown && !latestDialog().isShowing());
        billing.inventoryGate.countDown();
        // Ends either when a purchase flow is launched or when the SDK answers instead.
        idleUntil(() -> shadowOf(game).getLastIntentSenderRequest() != before || paid.size() > answers);
        // Fails if any answer arrived, since payFor expects a launch; the failure message is the
        // last answer's msg, or empty when there is none.
        assertEquals(paid.isEmpty() ? "" : paid.get(paid.size() - 1).msg, answers, paid.size());
        return shadowOf(game).getLastIntentSenderRequest();
    }

    @Test
    public void unpaidAndForgedPurchasesAreRefused() throws Exception {
        PaidBilling billing = installBilling();
        login();
        IntentSenderRequest launch = payFor(billing, "gem_60", null);
        assertEquals("2", server.lastRequest("order").get("pay_type"));
        // With a null game order id the order request omits the cp_orderid key altogether, rather
        // than sending an empty value.
        assertFalse(server.lastRequest("order").containsKey("cp_orderid"));
        shadowOf(game).callOnActivityResult(launch.requestCode, Activity.RESULT_CANCELED, null);

        launch = payFor(billing, "gem_120", "cp-7");
        assertEquals("cp-7", server.lastRequest("order").get("cp_orderid"));
        String json = purchaseJson("GPA.1", "gem_120", "token-1");
        billing.own(json);
        shadowOf(game).callOnActivityResult(launch.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "Zm9yZ2Vk"));
        idle();

        String failed = game.getString(R.string.uh_error_purchase);
        // Both the cancel and the bad signature answer 400002 with a message starting with
        // uh_error_purchase. Neither reaches the payment endpoint.
        assertEquals(2, paid.size());
        for (Paid answer : paid) {
            assertEquals(400002, answer.code);
            assertTrue(answer.msg.startsWith(failed));
        }
        assertTrue(paid.get(1).msg.contains("Signature verification failed"));
        assertTrue(server.requests("payment").isEmpty());
    }

    @Test
    public void paidPurchaseIsConsumedAndReported() throws Exception {
        PaidBilling billing = installBilling();
        login();
        GooglePay googlePay = InnotechSDK.googlePay;
        String owned = purchaseJson("GPA.0", "gem_60", "token-0");
        billing.own(owned);
        // Hands an inventory holding an owned gem_60 straight to the inventory listener, which
        // runs behind IabHelper's signature check.
        googlePay.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "ok"),
                TestInventory.of(new Purchase("inapp", owned, "Zm9yZ2Vk")));
        // Gives the consume that the listener starts time to finish, so gem_60 is no longer owned
        // when payFor asks for a buy intent.
        Thread.sleep(50);
        payFor(billing, "gem_60", null); // the owned gem_60 was consumed, so it can be bought again

        String json = purchaseJson("GPA.1", "gem_60", "token-1");
        billing.own(json);
        Purchase purchase = new Purchase("inapp", json, "Zm9yZ2Vk");
        // A separate helper, set up with the app's public key, so consumeAsync can be called on a
        // purchase that never passed the signature check.
        IabHelper helper = new IabHelper(game, game.getString(R.string.public_key));
        helper.startSetup(result -> { });
        idle();
        helper.consumeAsync(purchase, googlePay.mConsumeFinishedListener);
        idleUntil(() -> !paid.isEmpty());

        // The payment request must carry the Play order id, the raw purchase JSON and its
        // signature. The answer echoes the server's order id with firstpay 1, and the Adjust and
        // AppsFlyer events follow.
        Map<String, String> payment = server.lastRequest("payment");
        Paid ok = paid.get(0);
        assertEquals(200, ok.code);
        assertEquals(payment.get("orderid"), ok.data.getOrderid());
        assertEquals("GPA.1", ok.data.getPartner_orderid());
        assertEquals(1, ok.data.getFirstpay());
        assertEquals("GPA.1", payment.get("partner_orderid"));
        assertEquals(json, payment.get("purchase_data"));
        assertEquals("Zm9yZ2Vk", payment.get("data_signature"));
        assertEquals(Arrays.asList("rev001", "frv001"), adjustTokens());
        assertTrue(appsFlyerEvents().contains("First Pay"));

        // The second consume fails and answers 400002. FillOrdersModel then holds exactly one row,
        // for the order already paid, with its purchase JSON.
        helper.consumeAsync(purchase, googlePay.mConsumeFinishedListener); // no longer owned: the consume fails
        idleUntil(() -> paid.size() == 2);
        assertEquals(400002, paid.get(1).code);
        List<FillOrdersModel> kept = FillOrdersModel.listAll(FillOrdersModel.class);
        assertEquals(1, kept.size());
        assertEquals(payment.get("orderid"), kept.get(0).getOrderid());
        assertEquals(json, kept.get(0).getPurchase_data());
    }
}

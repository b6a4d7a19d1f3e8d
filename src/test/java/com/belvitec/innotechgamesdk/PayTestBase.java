/*
 * Gives the payment tests a listener that records each pay answer, fixed payment parameters, and a
 * billing service that forwards every call to its parent but can hold inventory queries behind a
 * latch. installBilling registers that service under the Play Store's package, runs SDK init again
 * so its bind reaches it, and lets the setup's inventory query finish before returning. Tests then
 * add owned purchases with own and build purchase JSON with purchaseJson.
 */
package com.belvitec.innotechgamesdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingServiceStub;
import com.belvitec.innotechgamesdk.listeners.IInnotechSDKPayListener;
import com.belvitec.innotechgamesdk.model.PayParamsModel;
import com.belvitec.innotechgamesdk.model.PayResultModel;

import org.json.JSONException;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** What the pay tests share: the game's pay listener, its payment parameters and the Play billing stand-in. */
public abstract class PayTestBase extends LoggedInTestBase {

    /** One answer the game's pay listener received. */
    protected static class Paid {
        public final int code;
        public final String msg;
        public final PayResultModel data;

        Paid(int code, String msg, PayResultModel data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }
    }

    /**
     * Synchronized so that adds from whichever thread calls payListener cannot race the test's
     * reads; entries stay in arrival order.
     */
    protected final List<Paid> paid = Collections.synchronizedList(new ArrayList<>());
    protected final IInnotechSDKPayListener payListener = (code, msg, data) -> paid.add(new Paid(code, msg, data));

    /**
     * The Play Store's part: a purchase the player paid for is owned, with a signature no key here can make; while
     * inventoryGate is closed, the store holds its answer to an inventory query.
     */
    public static class PaidBilling extends InAppBillingServiceStub {
        /**
         * Starts at count 0, so await returns at once and getPurchases passes straight through. A
         * test holds the answer by setting a latch with count 1 and releases it by counting down.
         * The field is volatile so the binder thread sees the new latch.
         */
        public volatile CountDownLatch inventoryGate = new CountDownLatch(0);

        public void own(String purchaseData) throws JSONException {
            // Registers the purchase under the in-app type, with the fixed signature string.
            addOwnedPurchase("inapp", purchaseData, "Zm9yZ2Vk");
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Wraps the parent's binder so that each call except getPurchases goes to it
            // unchanged; only the inventory query waits on the gate.
            IInAppBillingService store = IInAppBillingService.Stub.asInterface(super.onBind(intent));
            return new IInAppBillingService.Stub() {
                @Override
                public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                    return store.isBillingSupported(apiVersion, packageName, type);
                }

                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException {
                    return store.getSkuDetails(apiVersion, packageName, type, skus);
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload)
                        throws RemoteException {
                    return store.getBuyIntent(apiVersion, packageName, sku, type, payload);
                }

                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type, String token) throws RemoteException {
                    try {
                        // Reads the field at call time, so a gate set after binding still applies.
                        inventoryGate.await();
                    } catch (InterruptedException e) {
                        // Turns an interrupt into a RemoteException, the checked exception this
                        // interface method may throw.
                        throw new RemoteException(e.toString());
                    }
                    return store.getPurchases(apiVersion, packageName, type, token);
                }

                @Override
                public int consumePurchase(int apiVersion, String packageName, String token) throws RemoteException {
                    return store.consumePurchase(apiVersion, packageName, token);
                }
            };
        }
    }

    /**
     * Every field except the product id and the cp order id is fixed: role Knight buys 60 gems for
     * 0.99 USD.
     */
    protected static PayParamsModel params(String productId, String cpOrderid) {
        PayParamsModel params = new PayParamsModel();
        params.setRoleName("Knight");
        params.setProductUnit("gems");
        params.setProductCount(60);
        params.setAmount(0.99);
        params.setCurrency("USD");
        params.setProductId(productId);
        params.setProductDesc("60 gems");
        params.setCp_orderid(cpOrderid);
        return params;
    }

    /** Installs the Play billing stand-in as the host's Play Store does, then the game's SDK init runs again. */
    protected PaidBilling installBilling() throws InterruptedException {
        PaidBilling billing = Robolectric.setupService(PaidBilling.class);
        // From here on, a bind to this component name returns the wrapped binder, so the SDK's
        // bind to the Play Store service reaches this store.
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", PaidBilling.class.getName()), billing.onBind(null));
        // Must run after the registration above so that its bind finds the service.
        InnotechSDK.init(game);
        idle();
        // idle runs only main-looper work and does not wait for other threads, so the pause and
        // the second idle let the query's reply be handled before returning.
        Thread.sleep(50); // the setup's inventory query
        idle();
        return billing;
    }

    protected static String purchaseJson(String orderId, String sku, String token) {
        // Built by concatenation with no escaping, so no argument may contain quotes or
        // backslashes. For example, ("GPA.1", "gems60", "t1") gives
        // {"orderId":"GPA.1","productId":"gems60","purchaseToken":"t1"}.
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
    }
}

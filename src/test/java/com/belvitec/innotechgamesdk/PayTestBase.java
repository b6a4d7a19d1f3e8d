package com.belvitec.innotechgamesdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStub;
import com.belvitec.innotechgamesdk.listeners.IInnotechSDKPayListener;
import com.belvitec.innotechgamesdk.model.PayParamsModel;
import com.belvitec.innotechgamesdk.model.PayResultModel;

import org.json.JSONException;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

    protected final List<Paid> paid = Collections.synchronizedList(new ArrayList<>());
    protected final IInnotechSDKPayListener payListener = (code, msg, data) -> paid.add(new Paid(code, msg, data));

    /** The Play Store's part: a purchase the player paid for is owned, with a signature no key here can make. */
    public static class PaidBilling extends InAppBillingServiceStub {
        public void own(String purchaseData) throws JSONException {
            addOwnedPurchase("inapp", purchaseData, "Zm9yZ2Vk");
        }
    }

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
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", PaidBilling.class.getName()), billing.onBind(null));
        InnotechSDK.init(game);
        idle();
        Thread.sleep(50); // the setup's inventory query
        idle();
        return billing;
    }

    /**
     * Starts a Google payment with the server's answers held (GameServer answers under its own lock) until the
     * inventory refresh that GooglePay.pay starts beside the order has reported: when the order answers first, the
     * purchase can't launch while the refresh runs (a race of GooglePay.pay that a server on 127.0.0.1 makes likely).
     */
    protected void startGooglePay(Runnable start) throws InterruptedException {
        synchronized (server) {
            start.run();
            idle();
            for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                Thread.sleep(2);
            }
        }
    }

    protected static String purchaseJson(String orderId, String sku, String token) {
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
    }
}

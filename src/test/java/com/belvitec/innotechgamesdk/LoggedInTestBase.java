package com.belvitec.innotechgamesdk;

import static org.junit.Assert.assertEquals;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.appsflyer.AppsFlyerLib;
import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.constants.ConstantsValues;
import com.belvitec.innotechgamesdk.listeners.IInnotechSDKListener;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The game's guest login through the login window, and small helpers the session, role and report tests share. */
public abstract class LoggedInTestBase extends SdkTestBase {

    /** The latest code and message an IInnotechSDKListener received. */
    protected static class Got implements IInnotechSDKListener {
        public volatile Integer code;
        public volatile String msg;

        @Override
        public void onResult(int code, String msg) {
            this.msg = msg;
            this.code = code;
        }
    }

    /** Logs in as a guest as the game does; the analytics of the login itself are cleared. */
    protected void login() throws Exception {
        AtomicInteger code = new AtomicInteger();
        InnotechMethod.showLoginWindow(game, (c, msg, data) -> code.set(c));
        idle();
        click(latestDialog(), R.id.tv_tourists);
        idleUntil(() -> code.get() != 0);
        assertEquals(200, code.get());
        Adjust.TRACKED_EVENTS.clear();
        AppsFlyerLib.TRACKED_EVENTS.clear();
    }

    /** Calls an SDK method with a listener and waits for its answer. */
    protected static Got call(Consumer<Got> method) throws InterruptedException {
        Got got = new Got();
        method.accept(got);
        idleUntil(() -> got.code != null);
        return got;
    }

    /** The listener got this code with this message. */
    protected void assertGot(int code, int message, Got got) {
        assertEquals(Integer.valueOf(code), got.code);
        assertEquals(game.getString(message), got.msg);
    }

    /** An order this user placed earlier with Google Play (pay_type 2), as the server knows it. */
    protected String placeOrder() throws Exception {
        FormBody form = new FormBody.Builder().add("uid", ConstantsValues.userModel.getUid())
                .add("token", ConstantsValues.userModel.getToken()).add("order_product_id", "gems_100")
                .add("order_amount", "0.99").add("order_currency", "USD").add("pay_type", "2").build();
        String answer = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + "order").post(form).build())
                .execute().body().string();
        return JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("data").get("orderid").getAsString();
    }

    protected static List<String> adjustTokens() {
        return new ArrayList<>(Adjust.TRACKED_EVENTS).stream().map(AdjustEvent::getEventToken).collect(Collectors.toList());
    }

    protected static List<String> appsFlyerEvents() {
        return new ArrayList<>(AppsFlyerLib.TRACKED_EVENTS).stream().map(e -> e.name).collect(Collectors.toList());
    }
}

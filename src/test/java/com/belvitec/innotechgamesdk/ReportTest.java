/*
 * Checks the SDK's reporting calls against the local game server and the event lists kept by
 * Adjust and AppsFlyer. The calls covered are level, VIP and warrior updates, custom events,
 * shipment reports, bind queries, SDK logs, the channel, start counts and message language. Each
 * test logs in or relies on the start that SdkTestBase's setup already ran, calls InnotechMethod,
 * and then reads the server's last request for a path and the TRACKED_EVENTS lists, which setup
 * clears.
 */
package com.belvitec.innotechgamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.appsflyer.AppsFlyerLib;
import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.constants.ConstantsValues;
import com.belvitec.innotechgamesdk.constants.SDKConfig;
import com.belvitec.innotechgamesdk.example.GameActivity;
import com.belvitec.innotechgamesdk.model.BindModel;
import com.belvitec.innotechgamesdk.model.CommonStartModel;
import com.belvitec.innotechgamesdk.util.SPUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class ReportTest extends LoggedInTestBase {

    @Test
    public void levelVipWarriorAndCustomEventsReachAppsFlyerOnlyWhileItIsOn() throws Exception {
        login();
        assertGot(200, R.string.uh_success_update_level, call(l -> InnotechMethod.updateLevel(game, 10, "hero", l)));
        assertEquals("10", server.lastRequest("level").get("level"));
        call(l -> InnotechMethod.updateLevel(game, 11, "hero", l));
        call(l -> InnotechMethod.updateVipLevel(game, 7, l));
        call(l -> InnotechMethod.updateWarriorNum(game, 15, l));
        InnotechMethod.trackEvent(game, "tutorial_done", Map.of("step", 3));
        // All the calls above add only one Adjust token.
        assertEquals(List.of("lvt001"), adjustTokens());
        // AppsFlyer names each event from its value; for example, level 10 gives "LV 10". Level 11
        // adds no event.
        assertEquals(List.of("LV 10", "vip 7", "WarriorNum 15", "tutorial_done"), appsFlyerEvents());
        // The level reaches AppsFlyer as an int under af_level.
        assertEquals(10, AppsFlyerLib.TRACKED_EVENTS.get(0).values.get("af_level"));

        SDKConfig.OpenAppsFlayer = false;
        try {
            call(l -> InnotechMethod.updateLevel(game, 30, "hero", l));
            call(l -> InnotechMethod.updateVipLevel(game, 1, l));
            call(l -> InnotechMethod.updateWarriorNum(game, 5, l));
            InnotechMethod.trackEvent(game, "tutorial_done", null);
        } finally {
            SDKConfig.OpenAppsFlayer = true;
        }
        // The server still gets the level while tracking is off, and the AppsFlyer list keeps only
        // the four earlier events.
        assertEquals("30", server.lastRequest("level").get("level"));
        assertEquals(4, AppsFlyerLib.TRACKED_EVENTS.size());
    }

    @Test
    public void expressQueryBindSdklogAndChannelReachTheServer() throws Exception {
        login();
        String orderid = placeOrder();
        assertGot(200, R.string.uh_success_express, call(l -> InnotechMethod.express(game, "hero", orderid, "GPA.1", 1, l)));
        assertEquals("GPA.1", server.lastRequest("express").get("partner_orderid"));
        assertEquals("1", server.lastRequest("express").get("express_state"));
        // An empty partner order id is left out of the request rather than sent empty.
        call(l -> InnotechMethod.express(game, "hero", orderid, "", 2, l));
        assertFalse(server.lastRequest("express").containsKey("partner_orderid"));
        // An order the server never issued gets the generic 400000 error.
        assertGot(400000, R.string.uh_error_express, call(l -> InnotechMethod.express(game, "hero", "IT-unknown", null, 1, l)));

        AtomicReference<BindModel> bind = new AtomicReference<>();
        InnotechMethod.queryBind(game, (code, msg, data) -> bind.set(data));
        idleUntil(() -> bind.get() != null);
        assertEquals(ConstantsValues.userModel.getUid(), server.lastRequest("query-bind").get("uid"));
        // A new guest has no Google, Facebook or Naver bind, so the sum is 0.
        assertEquals(0, bind.get().getGoogle() + bind.get().getFacebook() + bind.get().getNaver());

        InnotechMethod.sdklog(game, "test_tag", "something failed");
        // sdklog takes no callback, so the test waits until the server has seen the tag.
        idleUntil(() -> server.requests("sdklog").stream().anyMatch(r -> "test_tag".equals(r.get("logtag"))));
        Map<String, String> log = server.lastRequest("sdklog");
        assertEquals("something failed", log.get("result_msg"));
        assertEquals(ConstantsValues.userModel.getUsername(), log.get("username"));

        String aaid = AdvertisingIdClient.getAdvertisingIdInfo(game).getId();
        // The channel is set only once the advertising id is stored, so the channel request can
        // carry it.
        idleUntil(() -> aaid.equals(CommonStartModel.getInstance().getGoogle_aaid()));
        InnotechMethod.setChannel(game, "store_a");
        idleUntil(() -> server.lastRequest("channel") != null);
        assertEquals(aaid, server.lastRequest("channel").get("google_aaid"));
        assertEquals("store_a", server.lastRequest("channel").get("channel"));
    }

    @Test
    public void eachStartReportsTheStartCountNeverBelowOne() throws Exception {
        idleUntil(() -> server.lastRequest("appstart") != null);
        assertEquals("1", server.lastRequest("appstart").get("count"));
        Robolectric.buildActivity(GameActivity.class).setup();
        idleUntil(() -> server.requests("appstart").size() == 2);
        assertEquals("2", server.lastRequest("appstart").get("count"));
        // With -5 saved, the next report sends 1, not -4.
        SPUtils.put(game, "app_start_count", -5);
        InnotechMethod.appstart(game);
        idleUntil(() -> server.requests("appstart").size() == 3);
        assertEquals("1", server.lastRequest("appstart").get("count"));
    }

    @Test
    public void switchLanguageShowsChineseOnlyForZh() throws Exception {
        InnotechMethod.switchLanguage(game, "zh");
        // "zh" switches the reply to the Chinese message; any other code, such as "ko", gives
        // English.
        assertEquals("等级已更新", call(l -> InnotechMethod.updateVipLevel(game, 3, l)).msg);
        InnotechMethod.switchLanguage(game, "ko");
        assertEquals("Level updated", call(l -> InnotechMethod.updateVipLevel(game, 3, l)).msg);
    }
}

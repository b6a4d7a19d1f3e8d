/*
 * Tests init, heart and the alarm-driven heartbeat after login. The checks compare the server's
 * recorded requests, the static user model, the heartbeat count and the services the app started.
 * startedServices drains Robolectric's queue, so each check sees only services started since the
 * last drain. The alarm test builds AlarmService from the intent init started, drives it by hand,
 * and checks the five-minute reschedule and that an expired token stops it.
 */
package com.belvitec.innotechgamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.constants.ConstantsValues;
import com.belvitec.innotechgamesdk.constants.SDKConfig;
import com.belvitec.innotechgamesdk.model.FillOrdersModel;
import com.belvitec.innotechgamesdk.model.UserModel;
import com.belvitec.innotechgamesdk.service.AlarmService;
import com.belvitec.innotechgamesdk.service.FloatWindowService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SessionTest extends LoggedInTestBase {

    private static List<String> startedServices() {
        List<String> started = new ArrayList<>();
        // Empties the queue, naming explicit intents by their class and implicit ones by their
        // action.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        return started;
    }

    @Test
    public void initReplacesTheUserAndRestartsTheHeartbeat() throws Exception {
        Got none = new Got();
        // Before login, init neither answers nor sends anything, as the assertions after login
        // show.
        InnotechMethod.init(game, none);
        login();
        assertNull(none.code);
        assertNull(server.lastRequest("init"));
        // Drains the services started by login so that the next check counts only init's.
        startedServices();

        call(l -> InnotechMethod.init(game, l));
        assertEquals(List.of(AlarmService.class.getName()), startedServices());
        // Turns on the first of the server's three user switches; the invite switch is read back
        // as true from the new user below.
        server.setUserSwitches(true, false, false);
        UserModel before = ConstantsValues.userModel;
        // Set to a nonzero value so the check below shows that init reset the count to 0.
        ConstantsValues.heartbeatsNumber = 3;
        assertGot(200, R.string.uh_success_refresh_token, call(l -> InnotechMethod.init(game, l)));
        assertEquals(before.getToken(), server.lastRequest("init").get("token"));
        // init replaces the user object, while heart in the next test updates the same object.
        assertNotSame(before, ConstantsValues.userModel);
        assertTrue(ConstantsValues.userModel.isInvite_user_switch_android());
        assertEquals(0, ConstantsValues.heartbeatsNumber);
        // With the switch on, init also starts the floating window service.
        assertEquals(List.of(AlarmService.class.getName(), FloatWindowService.class.getName()), startedServices());

        ConstantsValues.userModel.setToken("expired");
        assertGot(10400, R.string.uh_invalidate_refresh_token, call(l -> InnotechMethod.init(game, l)));
        // A path the server does not serve makes the request fail, which gives the generic refresh
        // error 400000.
        SDKConfig.BASE_URL = server.baseUrl() + "gone/";
        assertGot(400000, R.string.uh_error_refresh_token, call(l -> InnotechMethod.init(game, l)));
    }

    @Test
    public void heartUpdatesTheUserInPlaceAndReportsSavedPurchases() throws Exception {
        login();
        // heart called before a role is set neither sends nor answers, as checked after
        // updateRole.
        Got skipped = new Got();
        InnotechMethod.heart(game, skipped);
        String orderid = placeOrder();
        // Two saved purchase reports: one for a real order and one for an order the server does
        // not know.
        new FillOrdersModel(Map.of("orderid", orderid, "partner_orderid", "GPA.1", "purchase_data", "{}", "data_signature", "s")).save();
        new FillOrdersModel(Map.of("orderid", "IT-unknown", "partner_orderid", "GPA.2", "purchase_data", "{}", "data_signature", "s")).save();
        call(l -> InnotechMethod.updateRole(game, "s1", "Server 1", null, "hero", l));
        assertNull(skipped.code);
        assertNull(server.lastRequest("heart"));

        UserModel user = ConstantsValues.userModel;
        // Set to "0" so that a changed value shows heart updated this user.
        user.setTime("0");
        assertGot(200, R.string.uh_success_heart, call(l -> InnotechMethod.heart(game, l)));
        assertSame(user, ConstantsValues.userModel);
        assertNotEquals("0", user.getTime());
        // heart sends both saved reports; the known order's row is removed and the unknown one
        // stays.
        idleUntil(() -> FillOrdersModel.count(FillOrdersModel.class) == 1 && server.requests("payment").size() == 2);
        assertEquals("IT-unknown", FillOrdersModel.listAll(FillOrdersModel.class).get(0).getOrderid());

        user.setToken("expired");
        assertGot(10400, R.string.uh_invalidate_refresh_token, call(l -> InnotechMethod.heart(game, l)));
    }

    @Test
    public void alarmServiceBeatsEveryFiveMinutesUntilTheTokenExpires() throws Exception {
        login();
        call(l -> InnotechMethod.updateRole(game, "s1", "Server 1", null, "hero", l));
        call(l -> InnotechMethod.init(game, l));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Built from the intent init started, then started by hand as the alarm would start it.
        ServiceController<AlarmService> alarm = Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
        idleUntil(() -> server.requests("heart").size() == 1);
        assertEquals(1, ConstantsValues.heartbeatsNumber);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // The next beat is scheduled five minutes (300000 ms) after the current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 5 * 60 * 1000, next.triggerAtTime);
        assertEquals(AlarmService.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());

        ConstantsValues.userModel.setToken("expired");
        // The second beat meets the expired token: the count still rises to 2, the service stops
        // itself and no alarm is left.
        alarm.startCommand(0, 2);
        idleUntil(() -> shadowOf(alarm.get()).isStoppedBySelf());
        assertEquals(2, ConstantsValues.heartbeatsNumber);
        assertTrue(shadowOf(alarm.get()).isStoppedBySelf());
        assertNull(alarms.peekNextScheduledAlarm());
    }
}

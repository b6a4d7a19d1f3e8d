/*
 * Before each test, clears the static SDK state, starts the game server on a free port, points the
 * SDK's base URL at it and builds the game's activity; after each test, stops the server.
 * Subclasses may override startServer. idle, idleUntil and click let tests run work posted to the
 * main looper, which Robolectric runs only when it is idled.
 */
package com.belvitec.innotechgamesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.belvitec.innotechgamesdk.constants.ConstantsValues;
import com.belvitec.innotechgamesdk.constants.SDKConfig;
import com.belvitec.innotechgamesdk.example.GameActivity;
import com.belvitec.innotechgamesdk.model.CommonExtraModel;
import com.belvitec.innotechgamesdk.model.CommonModel;
import com.belvitec.innotechgamesdk.model.CommonOrderModel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import gameserver.GameServer;

/**
 * Starts the game-server stand-in on 127.0.0.1, points the SDK at it and starts the game's activity, as the
 * example does. Static SDK state outlives a Robolectric test, so it is cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected GameServer server;
    protected GameActivity game;

    @Before
    public void startGame() throws Exception {
        // Cleared before the activity is built so its setup sees no user, dialog or heartbeat
        // count left from an earlier test.
        ConstantsValues.userModel = null;
        ConstantsValues.serverInfoModel = null;
        ConstantsValues.loginDialog = null;
        ConstantsValues.payDialog = null;
        ConstantsValues.heartbeatsNumber = 0;
        SDKConfig.Naver_SignIn_Open = false;
        // The three shared models are singletons, so their server ids are reset as well.
        CommonModel.getInstance().setServerid(null);
        CommonExtraModel.getInstance().setServerid(null);
        CommonOrderModel.getInstance().setServerid(null);
        Adjust.TRACKED_EVENTS.clear();
        AppsFlyerLib.TRACKED_EVENTS.clear();
        // Port 0 lets the system pick a free port; baseUrl reports the port in use.
        server = startServer();
        SDKConfig.BASE_URL = server.baseUrl();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        idle();
    }

    protected GameServer startServer() throws Exception {
        return new GameServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (replies arrive on an io thread first). */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 rounds of 10 ms, about five seconds. If the condition never holds, it
        // returns without failing and leaves the next assertion to fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // One more idle runs work posted by the step that made the condition true.
        idle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(Dialog dialog, int id) {
        // Throws NullPointerException if the dialog has no view with that id.
        dialog.findViewById(id).performClick();
        idle();
    }
}

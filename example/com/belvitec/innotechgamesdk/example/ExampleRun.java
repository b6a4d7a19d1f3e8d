/*
 * Drives one guest login end to end under Robolectric. It points the SDK's BASE_URL at a locally
 * started GameServer and builds GameActivity, whose onCreate runs InnotechSDK.init. It then opens
 * the login window through InnotechMethod.showLoginWindow, clicks the tv_tourists view and prints
 * what the login listener receives. The listener writes into an AtomicReference because it runs on
 * a later main-looper turn, and a polling loop waits for that reference while draining the looper.
 */
package com.belvitec.innotechgamesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.belvitec.innotechgamesdk.R;
import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.constants.SDKConfig;
import com.belvitec.innotechgamesdk.model.LoginResultModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import gameserver.GameServer;

/**
 * Runs the example: the game-server stand-in on 127.0.0.1, the game's activity, the login window and a guest
 * login tapped as a player would. Start it with: mvn test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        GameServer server = new GameServer(0);
        // The service() methods of UserLoginServiceImpl and UserPaymentServiceImpl read BASE_URL
        // on each request, so setting it before the activity exists sends every SDK request to
        // this server.
        SDKConfig.BASE_URL = server.baseUrl();
        try {
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            AtomicReference<String> received = new AtomicReference<>();
            InnotechMethod.showLoginWindow(game, (code, msg, data) -> {
                LoginResultModel result = data;
                received.set("code " + code + ", message \"" + msg + "\", uid " + (result == null ? null : result.getUid())
                        + ", username " + (result == null ? null : result.getUsername()));
            });
            // Runs the main-looper tasks queued so far, so the dialog requested by showLoginWindow
            // is shown before it is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog loginWindow = ShadowDialog.getLatestDialog();
            System.out.println("Login window open: " + loginWindow.isShowing());
            System.out.println("Player taps: " + ((android.widget.TextView) loginWindow.findViewById(R.id.tv_tourists)).getText());
            loginWindow.findViewById(R.id.tv_tourists).performClick();
            // Up to 500 rounds of 20 ms, about 10 seconds. Each round idles the main looper,
            // because the request classes deliver answers there through
            // observeOn(AndroidSchedulers.mainThread()). If nothing arrives in time, null is
            // printed.
            for (int i = 0; i < 500 && received.get() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("The game receives: " + received.get());
        } finally {
            // Stopped in finally, so a failing step still shuts the server down.
            server.stop();
        }
    }
}

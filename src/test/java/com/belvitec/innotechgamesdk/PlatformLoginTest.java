/*
 * Drives Google, Facebook and Naver sign-in through the SDK's login dialog by clicking buttons,
 * catching the activity each platform starts and feeding back a canned result. The tests then
 * check the SDK's answer, the server's recorded requests and the accounts saved locally. open
 * shows the login window with a listener that stores the last code, message and data in fields.
 * signIn resets the code and waits for a new answer, so each call must follow an open or a bind
 * dialog. The bind tests register a guest, open the bind dialog from quick-login, and check the
 * saved accounts and each refusal code.
 */
package com.belvitec.innotechgamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.constants.ConstantsValues;
import com.belvitec.innotechgamesdk.constants.SDKConfig;
import com.belvitec.innotechgamesdk.model.AccountModel;
import com.belvitec.innotechgamesdk.model.LoginResultModel;
import com.belvitec.innotechgamesdk.plugin.GoogleUser;
import com.nhn.android.naverlogin.ui.OAuthLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;

import gameserver.GameServer;

/** Google, Facebook and Naver sign-in from the login window, and binding a guest to them in BindDialog. */
public class PlatformLoginTest extends SdkTestBase {
    private static final String IMG = "http://127.0.0.1/me.png";
    /**
     * Null until the listener answers; open and signIn reset it so that idleUntil can wait for the
     * next answer.
     */
    private Integer code;
    private String msg;
    private LoginResultModel data;

    private void open() {
        code = null;
        InnotechMethod.showLoginWindow(game, (c, m, d) -> {
            code = c;
            msg = m;
            data = d;
        });
        idle();
    }

    /**
     * Arguments alternate key and value, and an odd count throws on the last key. For example,
     * extras("id", "g-x", "id_token", "x") puts id=g-x and id_token=x.
     */
    private static Intent extras(String... kv) {
        Intent intent = new Intent();
        for (int i = 0; i < kv.length; i += 2) {
            intent.putExtra(kv[i], kv[i + 1]);
        }
        return intent;
    }

    /**
     * Taps the platform's button on the dialog on screen; the platform answers with token, or fails for null. Waits
     * for the game's answer or a board notice.
     */
    private void signIn(int button, String token) throws Exception {
        code = null;
        // Captured before the click so that the wait at the end can also stop when the SDK
        // replaces or clears the dialog, as a board notice does.
        Dialog shown = ConstantsValues.loginDialog;
        click(shown, button);
        // A null token means the player cancelled, so the result is RESULT_CANCELED with no data.
        int rc = token == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        if (button == R.id.tv_naver) {
            Intent toSdk;
            // Takes the first started intent that names a component as the one for the Naver login
            // activity.
            do {
                toSdk = shadowOf(game).getNextStartedActivity();
            } while (toSdk.getComponent() == null);
            // Builds the Naver activity from the SDK's intent and hands it the result of the
            // activity it starts. The id is "nv-" plus the token, with a fixed nickname and
            // picture.
            OAuthLoginActivity la = Robolectric.buildActivity(OAuthLoginActivity.class, toSdk).setup().get();
            shadowOf(la).receiveResult(shadowOf(la).getNextStartedActivityForResult().intent, rc,
                    token == null ? null : extras("access_token", token, "id", "nv-" + token, "nickname", "Nari", "profile_image", IMG));
        } else {
            boolean google = button == R.id.tv_google;
            String action = google ? "com.google.android.gms.auth.stub.SIGN_IN" : "com.facebook.stub.LOGIN";
            IntentForResult out;
            do {
                // Skips earlier started activities until the platform's sign-in action appears.
                out = shadowOf(game).getNextStartedActivityForResult();
            } while (!action.equals(out.intent.getAction()));
            // the host hands the result to the game's onActivityResult
            shadowOf(game).receiveResult(out.intent, rc, token == null ? null : google ? extras("id", "g-" + token, "id_token", token)
                    : extras("access_token", token, "user_id", "fb-" + token, "name", "Fay", "picture_url", IMG));
        }
        // Waits at most about five seconds, idleUntil's 500 rounds of 10 ms.
        idleUntil(() -> code != null || ConstantsValues.loginDialog != shown);
    }

    private void expect(int expectedCode, int message) {
        assertEquals(Integer.valueOf(expectedCode), code);
        assertEquals(game.getString(message), msg);
    }

    /**
     * Counts saved account rows whose column equals the value. The column is pasted into the where
     * clause, so it must be a real column name.
     */
    private static long saved(String column, String value) {
        return AccountModel.count(AccountModel.class, column + " = ?", new String[]{value});
    }

    /**
     * Posts a form to the server directly, without the SDK, to set up server state. Reading the
     * reply means the request has finished before this returns.
     */
    private void post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes());
        c.getInputStream().readAllBytes();
    }

    @Test
    public void googleSignInLogsInSavesTheAccountAndSignsOut() throws Exception {
        // a bind the player cancels leaves the next sign-in a login
        openBindDialog("guest0003", 1);
        // The cancelled bind answers through this listener, which sets code so that signIn's wait
        // can end.
        InnotechSDK.googleUser.setLoginListener((c, m, d) -> code = c);
        signIn(R.id.tv_google, null);
        // Clears the saved guest so that open starts with no saved accounts.
        AccountModel.deleteAll(AccountModel.class);
        open();
        signIn(R.id.tv_google, null);
        expect(400000, R.string.uh_error_google_signin);
        signIn(R.id.tv_google, "gtok");
        expect(200, R.string.uh_enter_game);
        // The Google sign-in after the cancelled bind was a login, not a bind.
        assertNull(server.lastRequest("bind-google"));
        // Here usertype 2 is Google; the other tests show 3 for Facebook and 4 for Naver.
        assertEquals("2", server.lastRequest("login").get("usertype"));
        assertTrue(server.lastRequest("login").get("loginresult").contains("gtok"));
        assertEquals(1, saved("username", "g-gtok"));
        String uid = data.getUid();

        // the saved Google account logs in again from the quick-login window with its loginresult
        open();
        // A saved platform account offers no bind button, unlike the guest in openBindDialog.
        assertEquals(View.GONE, ConstantsValues.loginDialog.findViewById(R.id.tv_bind).getVisibility());
        click(ConstantsValues.loginDialog, R.id.btn_confirm);
        idleUntil(() -> code != null);
        assertEquals(uid, data.getUid());
        // Three logins reach the server: the guest's before the bind, the Google sign-in, and this
        // quick login.
        assertEquals(3, server.requests("login").size());

        GoogleUser.GoogleSingOut(game, "client-1");
        idle();
        // Sign-out is checked through the log tag the Google client writes.
        assertTrue(ShadowLog.getLogsForTag("GoogleSignInClient").stream().anyMatch(l -> l.msg.startsWith("signOut")));
    }

    @Test
    public void facebookAndNaverSignInPassTheProfileToTheGame() throws Exception {
        open();
        // Naver stays hidden while Naver_SignIn_Open is false, which startGame resets before every
        // test.
        assertEquals(View.GONE, ConstantsValues.loginDialog.findViewById(R.id.tv_naver).getVisibility());
        signIn(R.id.tv_facebook, null);
        expect(400000, R.string.uh_error_facebook_signin);
        signIn(R.id.tv_facebook, "ftok");
        expect(200, R.string.uh_enter_game);
        assertEquals("3", server.lastRequest("login").get("usertype"));
        assertEquals(1, saved("loginresult", "ftok"));
        assertEquals("Fay", data.getPlatform_name());
        // The Facebook picture URL comes back with a 200-by-200 size query added; the Naver one
        // below is passed on unchanged.
        assertEquals(IMG + "?width=200&height=200", data.getPlatform_head_url());

        // Set before open so that the next dialog shows the Naver button.
        SDKConfig.Naver_SignIn_Open = true;
        open();
        // From quick-login with the saved Facebook account, switching accounts leads back to the
        // platform buttons.
        click(ConstantsValues.loginDialog, R.id.tv_switch_account);
        signIn(R.id.tv_naver, null);
        expect(400000, R.string.uh_error_naver_signin);
        signIn(R.id.tv_naver, "ntok");
        expect(200, R.string.uh_enter_game);
        assertEquals("4", server.lastRequest("login").get("usertype"));
        assertEquals(1, saved("username", "nv-ntok"));
        assertEquals("Nari", data.getPlatform_name());
        assertEquals(IMG, data.getPlatform_head_url());
    }

    /**
     * The server is replaced rather than changed. BASE_URL is pointed again because the new server
     * takes a fresh free port.
     */
    private void restartServer(String boardJson) throws Exception {
        server.stop();
        server = new GameServer(0, boardJson, null);
        SDKConfig.BASE_URL = server.baseUrl();
    }

    @Test
    public void board99ConfirmPassesTheProfileToThisPlayerOnly() throws Exception {
        // With board_type 99 the login stops at a notice, so no answer reaches the game until the
        // notice is confirmed.
        restartServer("{\"board_type\":99}");
        open();
        signIn(R.id.tv_facebook, "ftok");
        assertNull(code);
        click(ConstantsValues.loginDialog, R.id.tv_confirm);
        expect(200, R.string.uh_enter_game);
        assertEquals("Fay", data.getPlatform_name());
        assertEquals(IMG + "?width=200&height=200", data.getPlatform_head_url());

        restartServer(null); // no board: the next player, a guest, logs in at once
        open();
        click(ConstantsValues.loginDialog, R.id.tv_switch_account);
        click(ConstantsValues.loginDialog, R.id.tv_tourists);
        idleUntil(() -> code != null);
        expect(200, R.string.uh_enter_game);
        // The guest gets empty strings, not null, so the earlier Facebook player's profile is not
        // carried over.
        assertEquals("", data.getPlatform_name());
        assertEquals("", data.getPlatform_head_url());
    }

    /** A guest saved here and known to the server, logged in through the quick-login window's bind. */
    private void openBindDialog(String name, int visitor) throws Exception {
        // visitor 1 registers a guest; visitor 0 registers a regular player, whose bind the last
        // test expects to be refused with 104049.
        post("reg", "username=" + name + "&userpass=pass0001&usertype=1&visitor=" + visitor);
        InnotechMethod.transformGuestUser(game, name, "pass0001");
        open();
        click(ConstantsValues.loginDialog, R.id.tv_bind);
        // The bind dialog has no switch-account view, so its absence shows that the bind dialog
        // has replaced the login dialog.
        idleUntil(() -> ConstantsValues.loginDialog.findViewById(R.id.tv_switch_account) == null);
    }

    @Test
    public void bindDialogBindsTheGuestToEachPlatform() throws Exception {
        SDKConfig.Naver_SignIn_Open = true;
        int[] buttons = {R.id.tv_google, R.id.tv_facebook, R.id.tv_naver};
        String[] paths = {"bind-google", "bind-facebook", "bind-naver"};
        for (int i = 0; i < 3; i++) {
            openBindDialog("guest000" + i, 1);
            signIn(buttons[i], "b" + i);
            assertEquals(Integer.valueOf(200), code);
            assertEquals(data.getUid(), server.lastRequest(paths[i]).get("uid"));
            // After each bind the guest's row is gone, and one row with that platform's usertype
            // (i + 2) is saved in its place.
            assertEquals(0, saved("username", "guest000" + i));
            assertEquals(1, saved("usertype", "" + (i + 2)));
        }
    }

    @Test
    public void bindRefusalsReachTheGameWithTheirOwnMessages() throws Exception {
        SDKConfig.Naver_SignIn_Open = true;
        // Puts a Facebook account with loginresult "taken" on the server, so binding the guest to
        // it collides with code 104048.
        post("login", "usertype=3&loginresult=taken");
        openBindDialog("guest0001", 1);
        // Binds the guest to Naver first, so a second Naver bind is refused with code 104047.
        post("bind-naver", "uid=" + InnotechMethod.getUid() + "&token=" + ConstantsValues.userModel.getToken() + "&loginresult=old");
        signIn(R.id.tv_facebook, "taken");
        expect(104048, R.string.uh_error_4048);
        signIn(R.id.tv_naver, "new");
        expect(104047, R.string.uh_error_4047);
        // A token the server does not know makes the bind fail as an expired login, code 10400.
        ConstantsValues.userModel.setToken("stale");
        signIn(R.id.tv_google, "g2");
        expect(10400, R.string.uh_invalidate_refresh_token);
        // None of the refused binds removed the saved guest.
        assertEquals(1, saved("username", "guest0001"));

        openBindDialog("player01", 0);
        signIn(R.id.tv_google, "g3");
        expect(104049, R.string.uh_error_4049);
    }
}

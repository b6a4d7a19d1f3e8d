/*
 * Tests the account login, change password and register dialogs by opening showLoginWindow and
 * tapping through its screens. The test's listener stores each reported code and message in
 * fields. submit fills the fields in the given order, taps confirm, and waits for a listener
 * answer, a toast or the dialog's close. assertChecks checks that each bad input only toasts and
 * never reaches the server. register creates an account by posting straight to the test server,
 * and saved reads back what the SDK stored locally.
 */
package com.belvitec.innotechgamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.constants.ConstantsValues;
import com.belvitec.innotechgamesdk.model.AccountModel;
import com.belvitec.innotechgamesdk.util.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** Account login, change password and register (BindAccountDialog), each checking its input before sending. */
public class AccountLoginTest extends SdkTestBase {
    /**
     * These field ids match, by position, the values given to submit.
     */
    private static final int[] NAME_AND_PASS = {R.id.et_username, R.id.et_userpass};
    private Integer code;
    private String msg;

    private void open() {
        InnotechMethod.showLoginWindow(game, (c, m, d) -> {
            code = c;
            msg = m;
        });
        idle();
    }

    private void register(String name) throws Exception {
        // The form body mirrors a non-visitor account; reading the response completes the request
        // so the account exists before the dialogs run.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "reg").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("username=" + name + "&userpass=pass0001&usertype=1&visitor=0").getBytes());
        c.getInputStream().readAllBytes();
    }

    /** Fills the fields, taps confirm and returns the toast, after the listener's answer or the dialog's close if any. */
    private String submit(Dialog dialog, int[] fields, String... values) throws Exception {
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(values[i]);
        }
        // Clearing the code and the toast lets the wait below stop only on this submission's
        // outcome.
        code = null;
        ShadowToast.reset();
        click(dialog, R.id.btn_confirm);
        // A rejected input stops on its toast, a server answer on the listener's code, and a
        // successful login on the dialog's dismissal.
        idleUntil(() -> code != null || ShadowToast.getTextOfLatestToast() != null || !dialog.isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    private void assertChecks(Dialog dialog, int[] fields, String path, String[][] inputs, int... toasts) throws Exception {
        for (int i = 0; i < inputs.length; i++) {
            assertEquals(game.getString(toasts[i]), submit(dialog, fields, inputs[i]));
        }
        // An empty request list for the path proves every rejected input was stopped in the
        // dialog, before any network call.
        assertTrue(server.requests(path).isEmpty());
    }

    private void expect(int expectedCode, int message) {
        assertEquals(Integer.valueOf(expectedCode), code);
        assertEquals(game.getString(message), msg);
    }

    private static AccountModel saved(String name) {
        // Returns the first stored row for the name, or null once the account has been dropped.
        return AccountModel.find(AccountModel.class, "username = ?", name).stream().findFirst().orElse(null);
    }

    @Test
    public void loginDialogChecksInputThenLogsInAndSaves() throws Exception {
        register("player01");
        open();
        // Change password shows its old-password field. Two backs then return far enough that
        // tv_account opens the account login again.
        click(ConstantsValues.loginDialog, R.id.tv_account);
        click(ConstantsValues.loginDialog, R.id.tv_change_password);
        assertNotNull(ConstantsValues.loginDialog.findViewById(R.id.et_oldpass));
        click(ConstantsValues.loginDialog, R.id.iv_back);
        click(ConstantsValues.loginDialog, R.id.iv_back);
        click(ConstantsValues.loginDialog, R.id.tv_account);
        Dialog login = ConstantsValues.loginDialog;
        assertNotNull(login.findViewById(R.id.tv_change_password));

        // Each pair fails one check in order: empty name, the two-letter name "ab", empty
        // password, and the too-short "p!".
        assertChecks(login, NAME_AND_PASS, "login", new String[][]{{"", "pass0001"}, {"ab", "pass0001"}, {"player01", ""}, {"player01", "p!"}},
                R.string.uh_empty_username, R.string.uh_error_username, R.string.uh_empty_userpass, R.string.uh_error_userpass);
        submit(login, NAME_AND_PASS, "player01", "wrong001");
        // The server's wrong-password answer reaches the listener as code 10400 with the
        // uh_error_4042 message.
        expect(10400, R.string.uh_error_4042);
        submit(login, NAME_AND_PASS, "player01", "pass0001");
        expect(200, R.string.uh_enter_game);
        // A successful login stores the typed password as usertype 1, with visitor 0.
        AccountModel account = saved("player01");
        assertEquals("pass0001", account.getUserpass());
        assertEquals(1, account.getUsertype());
        assertEquals(0, account.getVisitor());
    }

    @Test
    public void changePasswordChecksInputThenDropsTheSavedAccount() throws Exception {
        register("player01");
        // A saved account makes showLoginWindow open the quick login first, so switch account
        // leads to the chooser.
        Utils.saveOrUpdateUser(game, new AccountModel("player01", "player01", "pass0001", 1, null, 0, 1L));
        open();
        click(ConstantsValues.loginDialog, R.id.tv_switch_account);
        click(ConstantsValues.loginDialog, R.id.tv_account);
        click(ConstantsValues.loginDialog, R.id.tv_change_password);
        Dialog change = ConstantsValues.loginDialog;
        int[] fields = {R.id.et_username, R.id.et_oldpass, R.id.et_newpass};

        // Six inputs give six toasts. A bad old password "p!" and a bad new password "n!" both
        // give uh_error_userpass.
        assertChecks(change, fields, "changepass", new String[][]{{"", "pass0001", "newpass1"}, {"ab", "pass0001", "newpass1"},
                        {"player01", "", "newpass1"}, {"player01", "pass0001", ""}, {"player01", "p!", "newpass1"}, {"player01", "pass0001", "n!"}},
                R.string.uh_empty_username, R.string.uh_error_username, R.string.uh_empty_oldpass, R.string.uh_empty_newpass,
                R.string.uh_error_userpass, R.string.uh_error_userpass);
        submit(change, fields, "player01", "wrong001", "newpass1");
        // A rejected change reports 400000 and keeps the saved account.
        expect(400000, R.string.uh_error_change_password);
        assertNotNull(saved("player01"));

        submit(change, fields, "player01", "pass0001", "newpass1");
        // A successful change deletes the saved account and returns to the account login, where
        // the new password is accepted.
        assertEquals(null, saved("player01"));
        assertNotNull(ConstantsValues.loginDialog.findViewById(R.id.tv_change_password));
        submit(ConstantsValues.loginDialog, NAME_AND_PASS, "player01", "newpass1");
        expect(200, R.string.uh_enter_game);
    }

    @Test
    public void registerFromTheGuestWindowChecksInputThenRegisters() throws Exception {
        // The saved guest makes the quick login show its register link, which opens
        // BindAccountDialog.
        InnotechMethod.transformGuestUser(game, "guest0001", "");
        open();
        click(ConstantsValues.loginDialog, R.id.tv_register);
        Dialog register = ConstantsValues.loginDialog;

        assertChecks(register, NAME_AND_PASS, "reg", new String[][]{{"", "pass0002"}, {"ab", "pass0002"}, {"player02", ""}, {"player02", "p!"}},
                R.string.uh_empty_username, R.string.uh_error_username, R.string.uh_empty_userpass, R.string.uh_error_userpass);
        submit(register, NAME_AND_PASS, "player02", "pass0002");
        expect(200, R.string.uh_enter_game);
        // Registering from the guest window sends visitor "0". The board request then carries the
        // new account's uid, so the board check ran after registering.
        assertEquals("0", server.lastRequest("reg").get("visitor"));
        assertEquals(InnotechMethod.getUid(), server.lastRequest("board").get("uid"));
        AccountModel account = saved("player02");
        assertEquals("pass0002", account.getUserpass());
        assertEquals(0, account.getVisitor());
    }
}

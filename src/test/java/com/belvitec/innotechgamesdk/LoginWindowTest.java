/*
 * Drives showLoginWindow through both of its faces in one test. With no saved account the chooser
 * appears, and a guest login saves one. With that account saved, the quick-login window appears
 * and logs in with the stored name and password. The helper open resets code, shows the window and
 * returns ConstantsValues.loginDialog. The SDK replaces that field as the user moves between
 * dialogs, so later steps read it again after each click instead of keeping an old reference. The
 * last part walks through switch account, register and bind, none of which reports to the
 * listener.
 */
package com.belvitec.innotechgamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.constants.ConstantsValues;
import com.belvitec.innotechgamesdk.model.AccountModel;
import com.belvitec.innotechgamesdk.model.LoginResultModel;

import org.junit.Test;

import java.util.Map;

/** showLoginWindow: the chooser without a saved account, the quick-login window with one. */
public class LoginWindowTest extends SdkTestBase {
    /**
     * Written by the listener in open and reset to null on each open, so a wait sees only the
     * newest answer.
     */
    private Integer code;
    private LoginResultModel data;

    private Dialog open() {
        code = null;
        InnotechMethod.showLoginWindow(game, (c, m, d) -> {
            code = c;
            data = d;
        });
        idle();
        return ConstantsValues.loginDialog;
    }

    /**
     * Looks the view up in whichever dialog is current, so it follows the window after each
     * navigation click.
     */
    private static int visibility(int id) {
        return ConstantsValues.loginDialog.findViewById(id).getVisibility();
    }

    @Test
    public void theWindowFollowsTheSavedAccount() throws Exception {
        assertNull(InnotechMethod.getUid());
        assertFalse(InnotechMethod.loginWindowIsShowing());
        // No uid and no saved account yet, so the chooser opens without a back button.
        Dialog chooser = open();
        assertTrue(InnotechMethod.loginWindowIsShowing());
        assertEquals(View.GONE, visibility(R.id.iv_back));
        assertEquals(View.VISIBLE, visibility(R.id.tv_tourists));
        click(chooser, R.id.tv_tourists);
        idleUntil(() -> code != null);
        assertEquals(Integer.valueOf(200), code);
        assertEquals(data.getUid(), InnotechMethod.getUid());
        assertFalse(InnotechMethod.loginWindowIsShowing());
        AccountModel guest = AccountModel.listAll(AccountModel.class).get(0);

        // a saved guest: the quick-login window logs in with its name and password
        Dialog quick = open();
        assertEquals(guest.getNickname(), ((TextView) quick.findViewById(R.id.tv_username)).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.tv_bind));
        assertEquals(View.VISIBLE, visibility(R.id.tv_register));
        click(quick, R.id.btn_confirm);
        idleUntil(() -> code != null);
        assertEquals(Integer.valueOf(200), code);
        Map<String, String> login = server.lastRequest("login");
        // The quick login sends the saved guest's type, name and password, not new ones.
        assertEquals("1", login.get("usertype"));
        assertEquals(guest.getUsername(), login.get("username"));
        assertEquals(guest.getUserpass(), login.get("userpass"));
        assertFalse(InnotechMethod.loginWindowIsShowing());

        // switch account opens the chooser with back, which returns; register and bind open their dialogs
        open();
        click(ConstantsValues.loginDialog, R.id.tv_switch_account);
        assertEquals(View.VISIBLE, visibility(R.id.iv_back));
        assertNotNull(ConstantsValues.loginDialog.findViewById(R.id.tv_tourists));
        click(ConstantsValues.loginDialog, R.id.iv_back);
        click(ConstantsValues.loginDialog, R.id.tv_register);
        assertNotNull(ConstantsValues.loginDialog.findViewById(R.id.et_userpass));
        assertNull(ConstantsValues.loginDialog.findViewById(R.id.tv_change_password));
        click(ConstantsValues.loginDialog, R.id.iv_back);
        // Kept because bind replaces the dialog; the wait below ends once the field points to a
        // different one.
        Dialog again = ConstantsValues.loginDialog;
        click(again, R.id.tv_bind);
        idleUntil(() -> ConstantsValues.loginDialog != again);
        assertNotNull(ConstantsValues.loginDialog.findViewById(R.id.tv_google));
        assertNull(ConstantsValues.loginDialog.findViewById(R.id.tv_tourists));
        // Only the two logins above reached the server; navigating to register and bind sends no
        // login request.
        assertEquals(2, server.requests("login").size());
        assertTrue(InnotechMethod.loginWindowIsShowing());
        assertNull(code);
    }
}

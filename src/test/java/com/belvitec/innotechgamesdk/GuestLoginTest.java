/*
 * Tests the guest path of showLoginWindow: each test opens the window, clicks the guest button and
 * idles until the listener has answered. The first test checks the registration request and the
 * one account saved on the device. The second test registers twice and wipes the saved account in
 * between. It checks that the second round ends in a login that uses the name and password sent in
 * the last registration.
 */
package com.belvitec.innotechgamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.model.AccountModel;
import com.belvitec.innotechgamesdk.model.LoginResultModel;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class GuestLoginTest extends SdkTestBase {

    @Test
    public void guestLoginThroughTheLoginWindow() throws Exception {
        AtomicReference<Integer> code = new AtomicReference<>();
        AtomicReference<LoginResultModel> result = new AtomicReference<>();
        // The listener sets result before code, so once the wait below sees a code, the result is
        // already in place.
        InnotechMethod.showLoginWindow(game, (c, msg, data) -> {
            result.set(data);
            code.set(c);
        });
        idle();
        click(latestDialog(), R.id.tv_tourists);
        idleUntil(() -> code.get() != null);

        assertEquals(Integer.valueOf(200), code.get());
        assertNotNull(result.get().getUid());
        assertEquals("1", server.lastRequest("reg").get("visitor"));
        assertFalse(result.get().getUsername().startsWith(server.lastRequest("reg").get("userpass")));
        List<AccountModel> saved = AccountModel.listAll(AccountModel.class);
        assertEquals(1, saved.size());
        assertEquals(result.get().getUsername(), saved.get(0).getUsername());
        // The account saved by the guest path has both usertype and visitor set to 1.
        assertEquals(1, saved.get(0).getUsertype());
        assertEquals(1, saved.get(0).getVisitor());
    }

    @Test
    public void aGuestNameTheServerKnowsLogsInInstead() throws Exception {
        AtomicReference<LoginResultModel> result = new AtomicReference<>();
        for (int i = 0; i < 2; i++) {
            // the second time this device's guest name exists on the server (104046), its saved copy gone
            AccountModel.deleteAll(AccountModel.class);
            // Cleared each round so the wait sees only this round's answer; a code other than 200
            // stores null, so the wait keeps going.
            result.set(null);
            InnotechMethod.showLoginWindow(game, (c, msg, data) -> result.set(c == 200 ? data : null));
            idle();
            click(latestDialog(), R.id.tv_tourists);
            idleUntil(() -> result.get() != null);
        }
        Map<String, String> reg = server.lastRequest("reg");
        Map<String, String> login = server.lastRequest("login");
        // Two registrations, yet the final account matches the login request: the SDK logs in with
        // the same name and password its last registration sent.
        assertEquals(2, server.requests("reg").size());
        assertEquals(reg.get("username"), login.get("username"));
        assertEquals(reg.get("userpass"), login.get("userpass"));
        assertEquals(reg.get("username"), result.get().getUsername());
        AccountModel saved = AccountModel.listAll(AccountModel.class).get(0);
        assertEquals(reg.get("username"), saved.getUsername());
        assertEquals(1, saved.getVisitor());
    }
}

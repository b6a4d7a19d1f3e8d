/*
 * Tests how InnotechMethod.dealError and dealErrorNoToast turn server codes and exceptions into a
 * listener code, a message and a toast, and how transformGuestUser stores a guest. The listener in
 * a field formats each report as "code message" for string comparison.
 */
package com.belvitec.innotechgamesdk;

import static org.junit.Assert.assertEquals;

import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.listeners.IInnotechSDKLoginListener;
import com.belvitec.innotechgamesdk.model.AccountModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

/** dealError's mapping of codes and exceptions, and transformGuestUser. */
public class ErrorMappingTest extends SdkTestBase {
    private String got;
    private final IInnotechSDKLoginListener listener = (c, m, d) -> got = c + " " + m;

    @Test
    public void dealErrorMapsEachKnownCodeToItsMessage() {
        int[][] known = {{10400, R.string.uh_invalidate_refresh_token}, {10401, R.string.uh_error_401}, {10403, R.string.uh_error_403},
                {10404, R.string.uh_error_404}, {10500, R.string.uh_error_500}, {104041, R.string.uh_error_4041},
                {104042, R.string.uh_error_4042}, {104043, R.string.uh_error_4043}, {104044, R.string.uh_error_4044},
                {104045, R.string.uh_error_4045}, {104046, R.string.uh_error_4046}, {999, R.string.uh_error_login}};
        for (int[] k : known) {
            InnotechMethod.dealError(game, k[0], listener);
            // For example 10401 gives "10400 " plus the uh_error_401 text, while 999, which is not
            // in the list, gives "400000 " plus uh_error_login. Each case also toasts the same
            // text.
            assertEquals((k[0] == 999 ? 400000 : 10400) + " " + game.getString(k[1]), got);
            assertEquals(game.getString(k[1]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void connectionFailuresGiveTheNetworkMessage() {
        String network = "400000 " + game.getString(R.string.uh_error_network);
        // All three connection failures give the network message from dealError and from both
        // dealErrorNoToast variants.
        for (Throwable e : new Throwable[]{new ConnectException("refused"), new SSLHandshakeException("bad cert"), new UnknownHostException("x")}) {
            InnotechMethod.dealError(game, e, listener, "fallback");
            assertEquals(network, got);
            InnotechMethod.dealErrorNoToast(game, e, listener, "fallback");
            assertEquals(network, got);
            // This variant takes a two-argument listener, without the login data.
            InnotechMethod.dealErrorNoToast(game, e, (c, m) -> got = c + " " + m, "fallback");
            assertEquals(network, got);
        }
        InnotechMethod.dealError(game, new IOException("timeout"), listener, "fallback");
        // Any other IOException reports its own message, and the fallback applies only when the
        // message is null.
        assertEquals("400000 timeout", got);
        InnotechMethod.dealErrorNoToast(game, new IOException(), (c, m) -> got = c + " " + m, "fallback");
        assertEquals("400000 fallback", got);
    }

    @Test
    public void transformGuestUserSavesAGuestWithTheDefaultPassword() {
        // An empty password is replaced by "guest1234", and the account is saved as usertype 1
        // with visitor 1.
        InnotechMethod.transformGuestUser(game, "guest0001", "");
        AccountModel saved = AccountModel.listAll(AccountModel.class).get(0);
        assertEquals("guest0001", saved.getUsername());
        assertEquals("guest1234", saved.getUserpass());
        assertEquals(1, saved.getUsertype());
        assertEquals(1, saved.getVisitor());
    }
}

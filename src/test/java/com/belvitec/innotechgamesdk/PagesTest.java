/*
 * Checks the banner and customer-service pages for a logged-in game. The server starts with a
 * banner answer, and the banner helper calls ShowBannerView and waits for the listener's code. The
 * banner test walks through these cases in turn: not logged in, logged in, server path gone, a
 * server with no banner, and today flagged in shared preferences, where no callback comes and no
 * request is sent. The customer-service test replaces WebView.postUrl with a real HTTP post, so
 * the server can record the form the page sends.
 */
package com.belvitec.innotechgamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.constants.ConstantsValues;
import com.belvitec.innotechgamesdk.constants.SDKConfig;
import com.belvitec.innotechgamesdk.model.AccountModel;
import com.belvitec.innotechgamesdk.model.BannerModel;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import gameserver.GameServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PagesTest extends LoggedInTestBase {

    /** A WebView that sends its postUrl to the server, as the real one would. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        @Implementation
        protected void postUrl(String url, byte[] postData) throws Exception {
            // Sends the page's post body unchanged as a form post and closes the response; the
            // server records its fields.
            RequestBody body = RequestBody.create(MediaType.get("application/x-www-form-urlencoded"), postData);
            new OkHttpClient().newCall(new Request.Builder().url(url).post(body).build()).execute().close();
        }
    }

    @Override
    protected GameServer startServer() throws Exception {
        // The second argument, which the notice tests use for the board answer, is null here; the
        // third is the banner the server serves.
        return new GameServer(0, null, "{\"img_url\":\"http://127.0.0.1/b.png\",\"link_url\":\"http://127.0.0.1/event\"}");
    }

    /** Asks for the banner and returns the code and banner the game receives. */
    private Object[] banner() throws InterruptedException {
        // Starts as a two-slot array with a null code, so the wait ends when the listener replaces
        // it.
        AtomicReference<Object[]> got = new AtomicReference<>(new Object[2]);
        InnotechMethod.ShowBannerView(game, (code, data) -> got.set(new Object[]{code, data}));
        idleUntil(() -> got.get()[0] != null);
        return got.get();
    }

    @Test
    public void bannerReachesTheGameUnlessTodayIsFlagged() throws Exception {
        assertEquals(400000, banner()[0]); // no one logged in yet
        login();
        Object[] got = banner();
        assertEquals(200, got[0]);
        assertEquals("http://127.0.0.1/b.png", ((BannerModel) got[1]).getImg_url());
        assertEquals(ConstantsValues.userModel.getUid(), server.lastRequest("banner").get("uid"));
        // A path the server does not serve gives the same 400000 as having no user logged in.
        SDKConfig.BASE_URL = server.baseUrl() + "gone/";
        assertEquals(400000, banner()[0]);

        GameServer noBanner = new GameServer(0);
        try {
            SDKConfig.BASE_URL = noBanner.baseUrl();
            // Deleting the saved account sends login down the guest path again, this time against
            // noBanner.
            AccountModel.deleteAll(AccountModel.class);
            login();
            got = banner();
            assertEquals(400000, got[0]);
            assertNull(got[1]);
            // The key is today's date in this pattern followed by todayNoshow, in the
            // innotech_preferences file; commit writes it before the next call reads it.
            game.getSharedPreferences("innotech_preferences", Context.MODE_PRIVATE).edit()
                    .putBoolean(new SimpleDateFormat("yyyy年MM月dd日").format(new Date()) + "todayNoshow", true).commit();
            AtomicReference<Integer> flagged = new AtomicReference<>();
            InnotechMethod.ShowBannerView(game, (code, data) -> flagged.set(code));
            // No callback is expected, so there is nothing to wait for; the sleep and idle give
            // any stray answer time to arrive.
            Thread.sleep(300);
            idle();
            assertNull(flagged.get());
            // Only one banner request in all: the flagged call never reached the server.
            assertEquals(1, noBanner.requests("banner").size());
        } finally {
            noBanner.stop();
        }
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void customerServicePostsTheUsersTokenUidAndGame() throws Exception {
        login();
        String uid = ConstantsValues.userModel.getUid();
        InnotechMethod.openCustomerServices(game, uid, "s1", "77", "hero one");
        idle();
        WebView page = latestDialog().findViewById(R.id.webView);
        // The customer-service page must refuse mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        Map<String, String> seen = server.lastRequest("customer-service");
        assertEquals("s1", seen.get("serverid"));
        assertEquals("77", seen.get("roleid"));
        assertEquals("hero one", seen.get("rolename"));
        assertEquals(ConstantsValues.userModel.getToken(), seen.get("token"));
        // The uid the game passed reaches the server as loginid, alongside the session token.
        assertEquals(uid, seen.get("loginid"));
        assertEquals(game.getString(R.string.game_id), seen.get("gameid"));
    }
}

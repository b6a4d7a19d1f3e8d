/*
 * Checks the notice dialog that a guest login brings up when the server's board answer has a type.
 * The notice helper starts a second GameServer whose board answer names a title, the page to load,
 * an update URL and a download folder. It then points SDKConfig.BASE_URL at that server, logs in,
 * and returns the dialog after checking that the listener has had no answer yet. Type 3 downloads
 * game.apk behind a progress dialog and starts an install activity, or shows an error toast on
 * failure. Type 2 opens the update page and leaves the notice up.
 */
package com.belvitec.innotechgamesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.constants.SDKConfig;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;

/** The notices the board shows after login; the download comes from the test's own server. */
public class NoticeDialogTest extends SdkTestBase {
    /**
     * Set by notice and stopped after each test.
     */
    private GameServer boardServer;
    /**
     * Every code the login listener received; the notice appears before any code arrives.
     */
    private final List<Integer> codes = new ArrayList<>();

    @After
    public void stopBoardServer() {
        if (boardServer != null) {
            boardServer.stop();
        }
    }

    /** Logs in as a guest against a server with a board of this type, its file in folder download; returns the notice shown. */
    private Dialog notice(int type, String download) throws Exception {
        String page = server.baseUrl() + "notice";
        // The JSON is built by string concatenation, so page and download must contain no quotes;
        // board_type picks the behaviour the tests below check.
        boardServer = new GameServer(0, "{\"board_type\":" + type + ",\"board_title\":\"News\",\"board_content\":\"" + page
                + "\",\"board_update_url\":\"https://play.example/game\",\"baseUrl\":\"" + download
                + "\",\"urlName\":\"game.apk\"}", null);
        // From here on, the SDK's requests go to the board server.
        SDKConfig.BASE_URL = boardServer.baseUrl();
        InnotechMethod.showLoginWindow(game, (c, msg, data) -> codes.add(c));
        idle();
        click(latestDialog(), R.id.tv_tourists);
        // The notice is ready once the latest dialog has a confirm button.
        idleUntil(() -> latestDialog().findViewById(R.id.tv_confirm) != null);
        Dialog notice = latestDialog();
        assertEquals("News", ((TextView) notice.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(page, shadowOf((WebView) notice.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(codes.isEmpty());
        return notice;
    }

    @Test
    public void downloadUpdateNoticeDownloadsAndInstalls() throws Exception {
        click(notice(3, server.baseUrl() + "download/"), R.id.tv_confirm);
        Dialog progress = latestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The download finishes off the test thread; the start of the install activity marks its
        // end.
        idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);

        Intent install = shadowOf(game).getNextStartedActivity();
        File apk = new File(Environment.getExternalStorageDirectory(), "game.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        // The saved file holds exactly the bytes the test server serves for download/game.apk.
        assertArrayEquals("stand-in package download/game.apk".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(apk.toPath()));
        assertFalse(progress.isShowing());
    }

    @Test
    public void aFailedDownloadClosesItsProgressAndSaysSo() throws Exception {
        GameServer files = new GameServer(0);
        Dialog notice = notice(3, files.baseUrl() + "gone/"); // first the server has no such file (404), then no server
        for (int i = 0; i < 2; i++) {
            click(notice, R.id.tv_confirm);
            Dialog progress = latestDialog();
            idleUntil(() -> !progress.isShowing());
            assertFalse(progress.isShowing());
            assertEquals(game.getString(R.string.uh_error_download), ShadowToast.getTextOfLatestToast());
            // Reset so the next round's toast check cannot pass on this round's toast.
            ShadowToast.reset();
            // Stopping the server after the first round makes the second attempt fail to connect
            // instead of getting a 404; both must close the progress dialog and show the same
            // message.
            if (i == 0) {
                files.stop();
            }
        }
    }

    @Test
    public void forcedUpdateNoticeOpensTheUpdatePage() throws Exception {
        Dialog notice = notice(2, server.baseUrl() + "download/");
        // its cancel ends the app (killProcess, System.exit), which can't run inside a test
        click(notice, R.id.tv_confirm);
        Intent open = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("https://play.example/game"), open.getData());
        // Confirm opens the update page but leaves the notice showing.
        assertTrue(notice.isShowing());
    }
}

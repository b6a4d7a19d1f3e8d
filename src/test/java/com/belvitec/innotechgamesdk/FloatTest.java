/*
 * Tests the floating button in the FloatWindowService overlay and in FloatView and FloatView1.
 * PostingWebView sends postUrl as a real HTTP POST so the test server records the cash request.
 * floatWindowServiceButton logs in as a guest, then calls init with the server's switches changed.
 * It finds the started FloatWindowService and creates it. It then drives the button with synthetic
 * touches through long press, drag, tap, hide, show, the home key and destroy. floatViews checks
 * tap, long press and panel taps on both views.
 */
package com.belvitec.innotechgamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.constants.ConstantsValues;
import com.belvitec.innotechgamesdk.receiver.HomeWatcherReceiver;
import com.belvitec.innotechgamesdk.service.FloatWindowService;
import com.belvitec.innotechgamesdk.view.FloatView;
import com.belvitec.innotechgamesdk.view.FloatView1;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@Config(shadows = FloatTest.PostingWebView.class)
public class FloatTest extends SdkTestBase {

    /** A WebView that sends its postUrl to the server, as the browser engine on a device does. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        @Implementation
        protected void postUrl(String url, byte[] data) {
            try {
                // The form-encoded body goes to the posted URL. getResponseCode blocks until the
                // server has answered, so the request is recorded before the test reads it.
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.getOutputStream().write(data);
                c.getResponseCode();
                c.disconnect();
            } catch (IOException e) {
                // postUrl cannot throw a checked exception, so a failed post surfaces as
                // UncheckedIOException.
                throw new UncheckedIOException(e);
            }
        }
    }

    @Test
    public void floatWindowServiceButton() throws Exception {
        AtomicReference<Integer> code = new AtomicReference<>();
        InnotechMethod.showLoginWindow(game, (c, msg, data) -> code.set(c));
        idle();
        click(latestDialog(), R.id.tv_tourists);
        idleUntil(() -> code.get() != null);
        code.set(null);
        server.setUserSwitches(true, false, false);
        // init is called after the guest login, and its callback code marks when it has finished.
        InnotechMethod.init(game, (c, msg) -> code.set(c));
        idleUntil(() -> code.get() != null);

        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        // Other services may have started first, so the queue is drained until the
        // FloatWindowService intent appears. A null intent means it never started, and the
        // assertion fails.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !new ComponentName(app, FloatWindowService.class).equals(started.getComponent()));
        assertNotNull(started);
        ServiceController<FloatWindowService> service = Robolectric.buildService(FloatWindowService.class, started).create();
        idle();
        WindowManager wm = (WindowManager) app.getSystemService(WindowManager.class);
        View window = floatWindow(wm);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type);
        View button = window.findViewById(R.id.iv_float_btn);
        View left = window.findViewById(R.id.ll_unlook_l);
        View right = window.findViewById(R.id.ll_unlook_r);
        int mid = app.getResources().getDisplayMetrics().widthPixels / 2;
        // 48 dp converted to pixels, the width the button moves by when a panel closes.
        int dp48 = Math.round(48 * app.getResources().getDisplayMetrics().density);

        // on the left half a long press opens the right panel; a drag across mid-screen swaps it for the left one
        longPress(button, 10, 10);
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals(0, lp.x);
        Dialog before = latestDialog();
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, mid + 50, 30, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, mid + 50, 30, 0));
        idle();
        // The window moves by the finger's raw offset: from (10, 10) to (mid + 50, 30) gives x = 0
        // + mid + 40 and y = 0 + 20.
        assertEquals(mid + 40, lp.x);
        assertEquals(20, lp.y);
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.GONE, right.getVisibility());
        // A drag must not count as a tap, so no cash dialog opens.
        assertEquals(before, latestDialog());
        // a long press closes the left panel and the button moves back by its width; another opens it again
        longPress(button, 10, 10);
        assertEquals(View.GONE, left.getVisibility());
        // Closing the left panel shifts the button right by its 48 dp width, e.g. on a 1080 px
        // wide screen at density 3 that is from 580 to 724.
        assertEquals(mid + 40 + dp48, lp.x);
        longPress(button, 10, 10);
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(mid + 40, lp.x);

        // a tap opens the cash page, posted with the player's token, uid and the game id
        tap(button, 10, 10);
        Dialog cash = latestDialog();
        assertTrue(cash.isShowing());
        // This request exists only because PostingWebView forwards the page's postUrl to the
        // server.
        Map<String, String> posted = server.lastRequest("cash");
        assertEquals(ConstantsValues.userModel.getToken(), posted.get("token"));
        assertEquals(ConstantsValues.userModel.getUid(), posted.get("loginid"));
        assertEquals(game.getString(R.string.game_id), posted.get("gameid"));

        // hide and show act once each; the home key hides it
        UHFloatActionController.getInstance().hide();
        UHFloatActionController.getInstance().hide();
        assertEquals(0, floatWindows(wm));
        // Hiding also closes the open cash dialog.
        assertFalse(cash.isShowing());
        UHFloatActionController.getInstance().show();
        UHFloatActionController.getInstance().show();
        assertEquals(1, floatWindows(wm));
        // This is the broadcast the home key sends, with reason "homekey"; the overlay's receiver
        // hides the window on it.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertEquals(0, floatWindows(wm));
        // The window is shown again so the destroy below has one to remove.
        UHFloatActionController.getInstance().show();

        service.destroy();
        assertEquals(0, floatWindows(wm));
        // Destroying the service also unregisters its home-key receiver.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver instanceof HomeWatcherReceiver));
    }

    @Test
    public void floatViews() {
        int dp48 = Math.round(48 * game.getResources().getDisplayMetrics().density);
        FloatView floatView = new FloatView(game);
        game.addContentView(floatView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        idle();
        // the button shows at the left edge: a tap opens the cash page, a long press the right panel, a tap on it hides all
        tap(floatView, dp48 / 2f, dp48 / 2f);
        assertNotNull(latestDialog().findViewById(R.id.webView));
        latestDialog().dismiss();
        longPress(floatView, dp48 / 2f, dp48 / 2f);
        assertEquals(View.VISIBLE, floatView.findViewById(R.id.ll_unlook_r).getVisibility());
        // At 1.5 times 48 dp the tap lands on the panel beside the button, not on the button
        // itself.
        tap(floatView, dp48 * 1.5f, dp48 / 2f);
        assertEquals(View.GONE, floatView.getVisibility());

        // FloatView1 in its caller's window: a tap opens the cash page and hides the button until shown again
        WindowManager wm = game.getWindowManager();
        // FloatView1 takes the caller's WindowManager and layout params and removes itself from
        // that window on a tap.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
        FloatView1 floatView1 = new FloatView1(game, wm, lp);
        wm.addView(floatView1, lp);
        idle();
        Dialog before = latestDialog();
        tap(floatView1, dp48 / 2f, dp48 / 2f);
        // A new dialog with a web view is the cash page.
        assertTrue(latestDialog() != before && latestDialog().findViewById(R.id.webView) != null);
        assertFalse(windows(wm).contains(floatView1));
        assertEquals(0, homeWatchers()); // its home-key receiver goes with its window
        UHFloatActionController.getInstance().show();
        idle();
        assertTrue(windows(wm).contains(floatView1));
        assertEquals(1, homeWatchers());
        longPress(floatView1, dp48 / 2f, dp48 / 2f);
        assertEquals(View.VISIBLE, floatView1.findViewById(R.id.ll_unlook_r).getVisibility());
        tap(floatView1, dp48 * 1.5f, dp48 / 2f);
        assertFalse(windows(wm).contains(floatView1));
        assertEquals(0, homeWatchers());
    }

    private long homeWatchers() {
        return shadowOf(game.getApplication()).getRegisteredReceivers().stream().filter(w -> w.broadcastReceiver instanceof HomeWatcherReceiver).count();
    }

    private static List<View> windows(WindowManager wm) {
        // The shadow of the WindowManager lists every view added to it, which is how the tests see
        // overlay windows.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static View floatWindow(WindowManager wm) {
        return windows(wm).stream().filter(v -> v.findViewById(R.id.iv_float_btn) != null).findFirst().orElse(null);
    }

    private static long floatWindows(WindowManager wm) {
        return windows(wm).stream().filter(v -> v.findViewById(R.id.iv_float_btn) != null).count();
    }

    private static void tap(View view, float x, float y) {
        // Down and up only 50 ms apart stay under the long-press timeout, so the view sees a tap.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void longPress(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper 100 ms past the long-press timeout fires the long-press
        // callback before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}

/*
 * Tests the web routes of the pay window under Robolectric. Each test sets the server's user
 * switches, logs in, opens the window, picks a route and waits for the WebView to be pointed at
 * the server's pay URL. It then hands a pay-result URL to the WebView's client in place of the
 * page's redirect. Answers reach payListener and are read back from paid in arrival order. The
 * dialog is taken from ConstantsValues.payDialog after each open.
 */
package com.belvitec.innotechgamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.belvitec.innotechgamesdk.apiservice.InnotechMethod;
import com.belvitec.innotechgamesdk.constants.ConstantsValues;
import com.belvitec.innotechgamesdk.constants.SDKConfig;

import org.junit.Test;

/**
 * The web pay routes of InnotechMethod.showPayWindow. The server's pay page answers unpaid; WebView loads nothing
 * under Robolectric, so the test hands the result page's URL to the page's client as a paid page would redirect.
 */
public class WebPayTest extends PayTestBase {

    /**
     * Opens the window for gem_60 with no game order id, and returns whatever dialog the SDK left
     * in ConstantsValues.payDialog once idle() has run. pointCard goes straight to showPayWindow;
     * with false, the first test finds tv_point_card GONE.
     */
    private Dialog openPayWindow(boolean pointCard) {
        InnotechMethod.showPayWindow(game, params("gem_60", null), payListener, pointCard);
        idle();
        return ConstantsValues.payDialog;
    }

    /** Waits until the dialog's WebView loads the order's pay page, and returns the order's id. */
    private String payPage(Dialog dialog, String payType) throws InterruptedException {
        WebView web = dialog.findViewById(R.id.webView);
        // Polls the WebView's shadow until some URL has been loaded, then checks the last order
        // request's pay_type against the expected route.
        idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(payType, server.lastRequest("order").get("pay_type"));
        String url = shadowOf(web).getLastLoadedUrl();
        // Only the part before '?' is compared, so the order's query does not matter. A loaded URL
        // of <base>pay?orderid=X passes and yields X.
        assertEquals(server.baseUrl() + "pay", url.substring(0, url.indexOf('?')));
        return Uri.parse(url).getQueryParameter("orderid");
    }

    private static void resultPage(Dialog dialog, String query) {
        WebView web = dialog.findViewById(R.id.webView);
        // Called directly, as WebView would on a redirect. The URL is built on SDKConfig.BASE_URL
        // rather than server.baseUrl(), which payPage checks. The query carries the result, e.g.
        // code=200&orderid=42.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SDKConfig.BASE_URL + "pay-result?" + query);
        idle();
    }

    @Test
    public void molSwitchOffersGoogleMolAndPointCard() throws Exception {
        // Only the third switch is on, and Google billing is installed, so the window offers point
        // card, MOL and Google.
        server.setUserSwitches(false, false, true);
        installBilling();
        login();
        Dialog dialog = openPayWindow(true);
        click(dialog, R.id.tv_point_card);
        // Opening with pointCard true and picking the point card sends pay_type 4. The 400002
        // result below becomes a failure answer.
        String unpaid = payPage(dialog, "4");
        resultPage(dialog, "code=400002&orderid=" + unpaid);

        // The second pass opens without the point card. MOL sends pay_type 3, and a code 200
        // result becomes a paid answer for that order and closes the dialog.
        dialog = openPayWindow(false);
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_point_card).getVisibility());
        click(dialog, R.id.tv_mol);
        String orderid = payPage(dialog, "3");
        resultPage(dialog, "code=200&orderid=" + orderid);

        assertEquals(2, paid.size());
        assertEquals(400002, paid.get(0).code);
        assertEquals(game.getString(R.string.uh_error_purchase), paid.get(0).msg);
        assertEquals(200, paid.get(1).code);
        assertEquals(orderid, paid.get(1).data.getOrderid());
        assertFalse(dialog.isShowing());

        dialog = openPayWindow(false);
        // The Google option orders with pay_type 2 and launches an intent sender, the Play
        // purchase flow, instead of loading a web page.
        click(dialog, R.id.tv_google);
        idleUntil(() -> shadowOf(game).getLastIntentSenderRequest() != null);
        assertEquals("2", server.lastRequest("order").get("pay_type"));
        assertNotNull(shadowOf(game).getLastIntentSenderRequest());
    }

    @Test
    public void oceanSwitchWinsOverMol() throws Exception {
        // With the second and third switches both on, opening alone goes to pay_type 5, without
        // any option being clicked.
        server.setUserSwitches(false, true, true);
        login();
        Dialog dialog = openPayWindow(true);
        payPage(dialog, "5");
        // Leaving the pay page by the back button answers 400002 with uh_cancel_purchase, unlike a
        // failed result, which gives uh_error_purchase.
        click(dialog, R.id.iv_back);

        dialog = openPayWindow(true);
        String orderid = payPage(dialog, "5");
        resultPage(dialog, "code=200&orderid=" + orderid);

        assertEquals(2, paid.size());
        assertEquals(400002, paid.get(0).code);
        assertEquals(game.getString(R.string.uh_cancel_purchase), paid.get(0).msg);
        assertEquals(200, paid.get(1).code);
        assertEquals(orderid, paid.get(1).data.getOrderid());
        assertEquals("USD", paid.get(1).data.getCurrency());
    }
}

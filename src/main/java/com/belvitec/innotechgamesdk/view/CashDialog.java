/*
 * Shows the server's cash page for the logged-in user in a full-screen, non-cancelable WebView
 * dialog that only its back icon closes. The constructor inflates the layout, wires the back icon,
 * starts the page request through initWeb, and then builds and sizes the dialog; show() displays
 * it and returns the Dialog. The page request is a POST of the user's token, uid and the game id,
 * all read from the shared ConstantsValues.userModel, so nothing loads when no user is logged in.
 */
package com.belvitec.innotechgamesdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.belvitec.innotechgamesdk.R;
import com.belvitec.innotechgamesdk.constants.ConstantsValues;
import com.belvitec.innotechgamesdk.constants.SDKConfig;
import com.belvitec.innotechgamesdk.util.L;
import com.belvitec.innotechgamesdk.util.Utils;

import java.net.URLEncoder;

/**
 * The float button's page: the server's cash page for the logged-in user in a WebView.
 */
public class CashDialog implements View.OnClickListener {
    private Context context;
    private WebView webView;
    private ImageView backView;
    private View rootView;
    private Dialog dialog;

    public CashDialog(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        rootView = LayoutInflater.from(context).inflate(R.layout.uh_dialog_forum, null);
        webView = (WebView) rootView.findViewById(R.id.webView);
        backView = (ImageView) rootView.findViewById(R.id.iv_back);
        backView.setOnClickListener(this);

        // initWeb touches only the WebView, so the POST can start before the Dialog that will hold
        // it is created.
        initWeb();

        dialog = new Dialog(context, R.style.uh_dialog);
        dialog.setContentView(rootView);
        // Neither the back key nor an outside tap closes the page; the back icon in onClick is the
        // only way out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        // Opened from the float window service with the application context, which has no
        // activity window to attach to, so it goes above other apps like the float button.
        if (!(context instanceof Activity)) {
            window.setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        }
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Width and height come from the real screen size, so the page covers the whole display
        // instead of the dialog style's default size.
        attributes.width = Utils.getRealScreenWidth(context);
        attributes.height = Utils.getRealScreenHeight(context);
        window.setAttributes(attributes);
    }

    public Dialog show() {
        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            dialog.dismiss();
        }
    }

    private void initWeb() {
        // Without a logged-in user the WebView is left blank and none of the settings below are
        // applied.
        if (ConstantsValues.userModel != null) {
            String cashUrl = SDKConfig.BASE_URL + "cash";
            L.e(cashUrl);
            String postData = "";
            try {
                // Each value is URL-encoded so characters such as '&' or '=' in the token or id
                // cannot break the form body.
                postData = "token=" + URLEncoder.encode(ConstantsValues.userModel.getToken(), "utf-8") +
                        "&loginid=" + URLEncoder.encode(ConstantsValues.userModel.getUid(), "utf-8") +
                        "&gameid=" + URLEncoder.encode(context.getString(R.string.game_id), "utf-8");
            } catch (Exception e) {
                L.e(e.toString());
            }
            // An encoding failure leaves postData empty, and the method returns here before
            // loading anything.
            if (postData.isEmpty()) return;
            // postUrl sends the form body as a POST; the encoded values are plain ASCII, so the
            // default charset of getBytes gives the same bytes.
            webView.postUrl(cashUrl, postData.getBytes());
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Links the page follows load in this same WebView instead of opening an
                    // external browser.
                    view.loadUrl(url);
                    return true;
                }
            });
            WebSettings settings = webView.getSettings();
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setJavaScriptEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
    }
}

/*
 * Shows a board notice before entering the game: a dialog at 80% of the screen's width and height
 * with a title and a web page, which the back key and outside touches cannot close. Callers
 * construct it, call setInfoModel to fill the views that init built, then call show. The confirm
 * tap is the only path here that dismisses it. It builds a LoginResultModel from
 * ConstantsValues.userModel plus the platform name and head URL kept in SPUtils, and reports code
 * 200 to the listener.
 */
package com.belvitec.innotechgamesdk.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvitec.innotechgamesdk.R;
import com.belvitec.innotechgamesdk.constants.ConstantsValues;
import com.belvitec.innotechgamesdk.listeners.IInnotechSDKLoginListener;
import com.belvitec.innotechgamesdk.model.BoardInfoModel;
import com.belvitec.innotechgamesdk.model.LoginResultModel;
import com.belvitec.innotechgamesdk.util.SPUtils;
import com.belvitec.innotechgamesdk.util.Utils;

/**
 * Notice shown before entering the game; its confirm reports the login and closes it.
 */
public class PreStartUpNoticeDialog implements View.OnClickListener {

    private Context context;

    private Dialog dialog;

    private View rootView;
    private TextView titleView;
    private WebView webView;
    private ImageView spinnerView;
    private TextView confirmView;

    private AnimationDrawable spinner;

    private IInnotechSDKLoginListener loginListener;

    public PreStartUpNoticeDialog(Context context, IInnotechSDKLoginListener loginListener) {
        this.context = context;
        this.loginListener = loginListener;
        init();
    }

    private void init() {
        rootView = LayoutInflater.from(context).inflate(R.layout.uh_dialog_prestartup_notice, null);
        titleView = rootView.findViewById(R.id.tv_title);
        webView = rootView.findViewById(R.id.webView);
        spinnerView = rootView.findViewById(R.id.iv_spinner);
        // The cast requires the iv_spinner background in the layout to be an AnimationDrawable, or
        // construction throws ClassCastException.
        spinner = (AnimationDrawable) spinnerView.getBackground();
        confirmView = rootView.findViewById(R.id.tv_confirm);

        confirmView.setOnClickListener(this);

        dialog = new Dialog(context, R.style.uh_dialog);
        dialog.setContentView(rootView);
        // With both cancel routes off, only the confirm branch of onClick closes the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Sizes come from the screen in pixels, e.g. a 1080 by 1920 screen gives a 864 by 1536
        // window; the cast truncates any fraction.
        lp.width = (int) (Utils.getScreenWidth(context) * 0.8);
        lp.height = (int) (Utils.getScreenHeight(context) * 0.8);
        dialogWindow.setAttributes(lp);
    }

    public Dialog show() {
        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_confirm) {
            if (loginListener != null) {
                LoginResultModel resultModel = new LoginResultModel(ConstantsValues.userModel);
                // Both keys default to "" when absent, and the cast assumes any stored value is a
                // String.
                resultModel.setPlatform_name((String) SPUtils.get(context, "platform_name", ""));
                resultModel.setPlatform_head_url((String) SPUtils.get(context, "platform_head_url", ""));
                // The keys are read once and removed, so a later read finds the "" default until
                // something stores them again.
                SPUtils.remove(context, "platform_name");
                SPUtils.remove(context, "platform_head_url");
                // With a null listener nothing is reported, but the dialog below is still
                // dismissed.
                loginListener.onLogin(200, context.getString(R.string.uh_enter_game), resultModel);
            }
            dialog.dismiss();
        }
    }

    /**
     * Call after construction, since it fills views built by init. Returns this for chaining into show().
     */
    public PreStartUpNoticeDialog setInfoModel(BoardInfoModel infoModel) {
        // infoModel must be non-null; an empty title leaves the layout's title and colour, and the
        // colour is applied only together with a title.
        if (!TextUtils.isEmpty(infoModel.getBoard_title())) {
            titleView.setText(infoModel.getBoard_title());
            // The colour is stored without its hash, e.g. "FF0000" becomes "#FF0000"; a malformed
            // value makes Color.parseColor throw IllegalArgumentException.
            if (!TextUtils.isEmpty(infoModel.getBoard_title_color())) titleView.setTextColor(Color.parseColor("#" + infoModel.getBoard_title_color()));
        }

        // Empty content loads nothing, so the web view and spinner keep their layout state.
        if (!TextUtils.isEmpty(infoModel.getBoard_content())) initWeb(infoModel.getBoard_content());

        return this;
    }

    /**
     * Board content is loaded as a URL, not HTML.
     */
    private void initWeb(final String url) {
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE fetches the page from the network on each load, so an edited board shows
        // on the next open.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress reaches 100 once a page is done; only then is the spinner removed and
                // the page made fully opaque, while any lower value keeps the animation running.
                if (newProgress == 100) {
                    spinner.stop();
                    spinnerView.setVisibility(View.GONE);
                    webView.setAlpha(1f);
                } else {
                    spinner.start();
                }
            }
        });
    }
}

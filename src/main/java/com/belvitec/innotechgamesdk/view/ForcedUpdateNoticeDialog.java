/*
 * A modal dialog that asks the user to update the app. It shows a title and a web page taken from
 * a BoardInfoModel. The dialog can't be dismissed: cancel ends the process, and confirm opens the
 * model's update URL in an outside viewer while the dialog stays up. Callers construct it, call
 * setInfoModel, then show(); confirm needs the model to be set first, because onClick reads it
 * without a null check.
 */
package com.belvitec.innotechgamesdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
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
import com.belvitec.innotechgamesdk.listeners.IInnotechSDKLoginListener;
import com.belvitec.innotechgamesdk.model.BoardInfoModel;
import com.belvitec.innotechgamesdk.util.Utils;

public class ForcedUpdateNoticeDialog implements View.OnClickListener{

    private Context context;

    private Dialog dialog;

    private View rootView;
    private TextView titleView;
    private WebView webView;
    private ImageView spinnerView;
    private TextView cancelView;
    private TextView confirmView;

    private BoardInfoModel infoModel;

    private AnimationDrawable spinner;

    private IInnotechSDKLoginListener loginListener;

    public ForcedUpdateNoticeDialog(Context context, IInnotechSDKLoginListener loginListener) {
        this.context = context;
        this.loginListener = loginListener;
        init();
    }

    private void init(){
        // The view tree is inflated with no parent and becomes the dialog's content further down.
        rootView = LayoutInflater.from(context).inflate(R.layout.uh_dialog_forcedupdate_notice, null);
        titleView = rootView.findViewById(R.id.tv_title);
        webView = rootView.findViewById(R.id.webView);
        spinnerView = rootView.findViewById(R.id.iv_spinner);
        spinner = (AnimationDrawable) spinnerView.getBackground();
        cancelView = rootView.findViewById(R.id.tv_cancel);
        confirmView = rootView.findViewById(R.id.tv_confirm);

        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);

        if (infoModel != null) {
            if (!TextUtils.isEmpty(infoModel.getBoard_title()))
            {
                titleView.setText(infoModel.getBoard_title());
                if (!TextUtils.isEmpty(infoModel.getBoard_title_color())) titleView.setTextColor(Color.parseColor("#" + infoModel.getBoard_title_color()));
            }

            if (!TextUtils.isEmpty(infoModel.getBoard_content())) initWeb(infoModel.getBoard_content());
        }

        dialog = new Dialog(context, R.style.uh_dialog);
        dialog.setContentView(rootView);
        // Neither the back key nor a touch outside closes the dialog, so its buttons are the only
        // way out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The window is sized to 80% of the screen in each direction, for example 864 by 1536 px
        // on a 1080 by 1920 screen.
        lp.width = (int) (Utils.getScreenWidth(context) * 0.8); // 宽度
        lp.height = (int) (Utils.getScreenHeight(context) * 0.8); // 高度
        dialogWindow.setAttributes(lp);
    }

    /**
     * Returns the shown Dialog so callers can hold on to it.
     */
    public Dialog show(){
        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.tv_cancel)
        {
            // Cancelling ends the whole process, so the app can't keep running without updating.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
        else if (v.getId() == R.id.tv_confirm)
        {
            // An empty update URL makes confirm do nothing, which leaves the user with only the
            // cancel button.
            if (!TextUtils.isEmpty(infoModel.getBoard_update_url()))
            {
                Uri uri = Uri.parse(infoModel.getBoard_update_url());
                //打开浏览器
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Returns this for chaining, as in new ForcedUpdateNoticeDialog(ctx,
     * l).setInfoModel(m).show(). A null model throws a NullPointerException at the first getter.
     */
    public ForcedUpdateNoticeDialog setInfoModel(BoardInfoModel infoModel) {

        this.infoModel = infoModel;

        if (!TextUtils.isEmpty(infoModel.getBoard_title()))
        {
            titleView.setText(infoModel.getBoard_title());
            // The colour is stored without the hash, so "FF0000" becomes "#FF0000"; a value
            // Color.parseColor can't read throws IllegalArgumentException.
            if (!TextUtils.isEmpty(infoModel.getBoard_title_color())) titleView.setTextColor(Color.parseColor("#" + infoModel.getBoard_title_color()));
        }

        // Board content is treated as a URL and loaded into the WebView.
        if (!TextUtils.isEmpty(infoModel.getBoard_content())) initWeb(infoModel.getBoard_content());

        return this;
    }

    private void initWeb(final String url)
    {
        //加载web
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link followed in the page loads inside this same WebView instead of being
                // handed to another app.
                view.loadUrl(url);
                return true;
            }
        });

        //启用支持javascript
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        //优先使用缓存
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        //不使用缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100% the spinner stops and hides, and the page is shown fully opaque. Any
                // lower progress keeps the spinner running.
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

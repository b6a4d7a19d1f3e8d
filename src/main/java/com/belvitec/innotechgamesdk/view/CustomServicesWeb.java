/*
 * Shows a full-screen, non-cancelable dialog whose WebView is opened with a form POST of the
 * URL-encoded token, login id and game id to the given service URL. The constructor does all the
 * work: init inflates the layout, calls initWeb to start the request, then wraps the same view in
 * the dialog, so callers only need show(). The page loads only while ConstantsValues.userModel is
 * set; otherwise the dialog still opens, with an empty WebView. The back icon is the only way to
 * close it, because the back key and outside touches are turned off.
 */
package com.belvitec.innotechgamesdk.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.belvitec.innotechgamesdk.R;
import com.belvitec.innotechgamesdk.constants.ConstantsValues;
import com.belvitec.innotechgamesdk.util.L;
import com.belvitec.innotechgamesdk.util.Utils;

import java.net.URLEncoder;

/**
 * 客服的WebView对话框
 */
public class CustomServicesWeb implements View.OnClickListener {
    private Context context;
    private WebView webView;
    private ImageView backView;
    private View rootView;
    private Dialog dialog;

    public CustomServicesWeb(Context context, String serviceUrl, String token, String loginId, String gameId) {
        this.context = context;
        init(serviceUrl, token, loginId, gameId);
    }

    private void init(String serviceUrl, String token, String loginId, String gameId) {
        // Inflated with a null parent, so the layout's own root size is ignored and the window
        // size set below decides the final size.
        rootView = LayoutInflater.from(context).inflate(R.layout.uh_dialog_forum, null);
        webView = (WebView) rootView.findViewById(R.id.webView);
        backView = (ImageView) rootView.findViewById(R.id.iv_back);
        backView.setOnClickListener(this);

        initWeb(serviceUrl, token, loginId, gameId);

        dialog = new Dialog(context , R.style.uh_dialog);
        dialog.setContentView(rootView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Uses the real screen size, so the dialog covers the whole display.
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

    private void initWeb(final String serviceUrl, String token, String loginId, String gameId) {
        if (ConstantsValues.userModel != null) {
            L.e(serviceUrl);
            String postData = "";
            try {
                // Encoding keeps values from breaking the key=value&key=value form: e.g. a token
                // "a b&c" is sent as "a+b%26c". A null argument or encoding error throws, is
                // caught, and leaves postData empty.
                postData = "token=" + URLEncoder.encode(token, "utf-8") +
                        "&loginid=" + URLEncoder.encode(loginId, "utf-8") +
                        "&gameid=" + URLEncoder.encode(gameId, "utf-8");
            }catch (Exception e){

            }
            // An empty postData means encoding failed, so nothing is loaded and the WebView stays
            // blank.
            if (postData.isEmpty()) return;
            // After URL encoding the string is plain ASCII, so its default-charset bytes are the
            // form body as built.
            webView.postUrl(serviceUrl, postData.getBytes());
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) { // 重写此方法表明点击网页里面的链接还是在当前的webView里跳转，不跳到浏览器那边
                    view.loadUrl(url);
                    return true;
                }
            });
            WebSettings settings = webView.getSettings();
            settings.setUseWideViewPort(true);//设置webview推荐使用的窗口,设置此属性，可任意比例缩放
            settings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
            settings.setJavaScriptEnabled(true);//设置js可用
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//设置缓存模式
            // This call replaces the cache mode set on the line above, so pages are always fetched
            // from the network.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 重新从网络加载 特殊处理某个页面时使用，不使用缓存
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                WebSettings webSettings = webView.getSettings();
                // On API 21 and later, http resources inside an https page are blocked.
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
            webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onProgressChanged(WebView view, int newProgress) {

                }
            });
        }
    }
}
